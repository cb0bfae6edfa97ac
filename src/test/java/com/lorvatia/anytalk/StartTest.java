package com.lorvatia.anytalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends AppTest {
	@Test
	public void knownUserOpensTabsWithProfileLoaded() {
		TabTest tabs = startAsMia();
		assertTrue(GlobalConfig.boolLogin);
		assertEquals("Mia", GlobalConfig.MAPP_NAME);
		assertEquals(35, GlobalConfig.MAPP_SCORE);
		assertEquals(4, GlobalConfig.MAPP_BETTER_CNT);
		assertEquals(3, GlobalConfig.MAPP_RIGHT_CNT);
		assertTrue(tabs.getCurrentActivity() instanceof MyRecordActivity);
	}
}
