/*
 * Shows FAQ questions and answers in an expandable list for the category given in the "category"
 * extra, with a toolbar title from the "title" extra and a nav icon that closes the screen.
 */
package com.intel.shg.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.arris.securehomeplatform.R;
import com.intel.shg.adapters.FaqExpandableAdapter;

public class SupportFAQActivity extends BaseActivity {

    /**
     * Categories 1 to 4 each select a matching pair of question and answer string arrays. Any
     * other value leaves both arrays null, and they are passed to the adapter as null.
     */
    private ExpandableListAdapter createAdapter(int category) {

        String[] question = null;
        String[] answer = null;

        switch (category) {
            case 1:
                question = getResources().getStringArray(R.array.setup_questions);
                answer = getResources().getStringArray(R.array.setup_answers);
                break;

            case 2:
                question = getResources().getStringArray(R.array.getting_started_questions);
                answer = getResources().getStringArray(R.array.getting_started_answers);
                break;

            case 3:
                question = getResources().getStringArray(R.array.using_shg_questions);
                answer = getResources().getStringArray(R.array.using_shg_answers);
                break;

            case 4:
                question = getResources().getStringArray(R.array.troubleshooting_questions);
                answer = getResources().getStringArray(R.array.troubleshooting_answers);
                break;
        }

        return new FaqExpandableAdapter(this, question, answer);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support_faq);

        ((TextView) findViewById(R.id.toolbar_title)).setText(getIntent().getStringExtra("title"));
        findViewById(R.id.navIcon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ExpandableListView faqListView = findViewById(R.id.faqListView);
        // A missing category extra defaults to 1, the setup arrays.
        faqListView.setAdapter(createAdapter(getIntent().getIntExtra("category", 1)));
    }
}
