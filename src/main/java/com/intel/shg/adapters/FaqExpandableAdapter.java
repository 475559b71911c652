/*
 * Drives an expandable FAQ list in which each question is a group and its answer is that group's
 * single child. Questions and answers are parallel arrays indexed by group position: the group
 * count comes from the questions array, so the answers array must have at least as many entries.
 * Header rows show a "+" or "-" indicator that follows the expanded state. Answer rows render
 * their text as HTML with clickable links. Each row reuses the view passed in when there is one
 * and inflates a new one otherwise.
 */
package com.intel.shg.adapters;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.arris.securehomeplatform.R;

public class FaqExpandableAdapter extends BaseExpandableListAdapter {
    private String[] answers;
    private Context context;
    private String[] questions;

    public FaqExpandableAdapter(Context context, String[] questions, String[] answers) {
        this.context = context;
        this.questions = questions;
        this.answers = answers;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // childPosition is ignored, because each group has exactly one child, so group position
        // alone picks the answer.
        return this.answers[groupPosition];
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The id only has to be unique within its group, and hasStableIds reports false anyway.
        return (long) childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.support_faq_list_item, null);
        }
        TextView answer = convertView.findViewById(R.id.answer);
        // The link movement method is what lets links inside the HTML answer respond to taps.
        answer.setMovementMethod(LinkMovementMethod.getInstance());
        // Answers are parsed as HTML markup, so tags in the string are rendered as formatting
        // rather than shown as text.
        answer.setText(Html.fromHtml(this.answers[groupPosition]));
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.questions[groupPosition];
    }

    @Override
    public int getGroupCount() {
        return this.questions.length;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return (long) groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View convertView2;
        if (convertView == null) {
            convertView2 = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.support_faq_list_header, null);
        } else {
            convertView2 = convertView;
        }
        // The indicator shows "-" while expanded and "+" while collapsed. It is reset on every
        // bind so a recycled header never keeps another group's state.
        TextView question = convertView2.findViewById(R.id.question);
        ((TextView) convertView2.findViewById(R.id.indicator)).setText(isExpanded ? "-" : "+");
        question.setText(this.questions[groupPosition]);
        return convertView2;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, so they are not reported as stable.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Answer rows are not selectable, but their links stay tappable through the movement
        // method.
        return false;
    }
}
