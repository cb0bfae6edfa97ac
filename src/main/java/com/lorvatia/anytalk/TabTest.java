/*
 * Builds the main screen as a TabActivity with five tabs, each hosting its own activity. A
 * RadioGroup in the maintabs layout chooses the visible tab by tag, and an options menu offers
 * About, Feedback and Exit. onOptionsItemSelected relies on the item ids that onCreateOptionsMenu
 * assigns.
 */
package com.lorvatia.anytalk;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RadioGroup;
import android.widget.TabHost;

@SuppressWarnings("deprecation")
public class TabTest extends TabActivity {

    /**
     * Each tag is used twice, in newTabSpec and in setCurrentTabByTag, and the two must match for
     * switching to work.
     */
    public static final String TAB_SUBJECT = "tabSubject";
    public static final String TAB_RANK = "tabRank";
    public static final String TAB_BEST = "tabBest";
    public static final String TAB_LATEST = "tabLatest";
    public static final String TAB_SETTING = "tabSetting";

	private RadioGroup group;

	private TabHost tabHost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.maintabs);

        group = (RadioGroup) findViewById(R.id.main_radio);
        tabHost = getTabHost();

        // The rank tab hosts MyRecordActivity with flag "R"; a copy of the intent gets
        // FLAG_ACTIVITY_CLEAR_TOP.
        Intent intent = new Intent(this, MyRecordActivity.class);
        intent.putExtra("flag", "R");
        // Tabs are added in the order Rank, Latest, Best, Subject, Setting, so Rank at index 0
        // shows first until a radio button changes it.
        tabHost.addTab(tabHost.newTabSpec(TAB_RANK).setIndicator(TAB_RANK).setContent(new Intent(intent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)));
        tabHost.addTab(tabHost.newTabSpec(TAB_LATEST).setIndicator(TAB_LATEST).setContent(new Intent(this, ReadActivity.class)));
        
        // With flag "B", UserRankActivity falls into its default branch: overall ranking list with
        // the back button hidden.
        Intent intentBest = new Intent(this, UserRankActivity.class);
        intentBest.putExtra("flag", "B");
        tabHost.addTab(tabHost.newTabSpec(TAB_BEST).setIndicator(TAB_BEST).setContent(new Intent(intentBest).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)));
        
        tabHost.addTab(tabHost.newTabSpec(TAB_SUBJECT).setIndicator(TAB_SUBJECT).setContent(new Intent(this, SubjectActivity.class)));
        
        Intent intentS = new Intent(this, ProfileActivity.class);
        intentS.putExtra("flag", "SET");
        tabHost.addTab(tabHost.newTabSpec(TAB_SETTING).setIndicator(TAB_SETTING).setContent(new Intent(intentS).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)));

        // Button order does not follow add order: button0 shows Latest, 1 Best, 2 Rank, 3 Subject,
        // 4 Setting. Any other id changes nothing.
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.radio_button0:
                        tabHost.setCurrentTabByTag(TAB_LATEST);
                        break;
                    case R.id.radio_button1:
                        tabHost.setCurrentTabByTag(TAB_BEST);
                        break;
                    case R.id.radio_button2:
                        tabHost.setCurrentTabByTag(TAB_RANK);
                        break;
                    case R.id.radio_button3:
                        tabHost.setCurrentTabByTag(TAB_SUBJECT);
                        break;
                    case R.id.radio_button4:
                        tabHost.setCurrentTabByTag(TAB_SETTING);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning true lets the menu open every time.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Ids run from Menu.FIRST+1 to +3, and the fourth argument (0..2) sets display order; the
        // selection switch below uses the same ids.
        int base = Menu.FIRST;
        menu.add(0, base + 1, 0, getString(R.string.tab_about))
        .setIcon(android.R.drawable.ic_menu_info_details);

        menu.add(0, base + 2, 1, getString(R.string.tab_feedback))
        .setIcon(android.R.drawable.ic_menu_send);

        menu.add(0, base + 3, 2, getString(R.string.tab_exit))
        .setIcon(android.R.drawable.ic_menu_close_clear_cancel);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case Menu.FIRST + 1:        //About
            // The OK listener is empty, so pressing it just closes the dialog.
            new AlertDialog.Builder(TabTest.this)
            .setTitle(R.string.about)
            .setMessage(R.string.about_msg)
            .setPositiveButton(R.string.str_ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        
                        }
                    }).show();
            break;   
        case Menu.FIRST + 2:      // Feedback
            Intent intent = new Intent(this, AddFeedbackActivity.class);
            this.startActivity(intent);
            break;         
        case Menu.FIRST + 3:      // Exit
            // Closes the tab host activity itself.
            TabTest.this.finish();
            break;        

        }
        return false;
    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {

    }

}
