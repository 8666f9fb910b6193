/*
 * Builds the query screen each time its view is created: a row with a New Query button and a
 * status button, a heading with the count, then one two-line row per query, all inside a full-size
 * scroll view. The rows come from AppUtils.listQueries for appState's site id and status filter,
 * so the list and the status button show the filter as it was when the view was built. After the
 * activity is created, returnFromRight is called with "wquery".
 */
package com.quanolin.form;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The query screen: the site's queries with the status filter, a button to raise a new query and
 * one to change the filter.
 */
public class QueryFragment extends Fragment {
    Context context;

    static QueryFragment newInstance() {
        return new QueryFragment();
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((Default)getActivity()).returnFromRight("wquery");
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every view here is built on the application context rather than on the activity.
        context = getActivity().getApplicationContext();
        FormState state = ((Default)getActivity()).appState;
        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setGravity(Gravity.LEFT);
        mainLayout.setPadding(20, 10, 20, 10);

        LinearLayout buttons = AppUtils.createLayout(context, "hor", 0, 0, Gravity.LEFT, 0, 0);
        Button newQuery = AppUtils.createButton(context, 0, 0, 0, "New Query", true, true, true);
        newQuery.setOnClickListener(new QueryButtonListener(this));
        buttons.addView(newQuery);
        // The button shows the current filter, so it matches the filter used for the list below.
        Button status = AppUtils.createButton(context, 0, 0, 0, "Status: " + state.queryStatusFilter, true, true, true);
        status.setOnClickListener(new QueryStatusButtonListener(this));
        buttons.addView(status);
        mainLayout.addView(buttons);

        java.util.List<ValueMap> queries = AppUtils.listQueries(context, state.siteId, state.queryStatusFilter);
        TextView count = new TextView(context);
        count.setTextColor(Color.BLACK);
        count.setPadding(0, 10, 0, 10);
        // The heading shows the size of the returned list, for example "Queries (3)" for three
        // rows; an empty list gives "Queries (0)" and no rows.
        count.setText(Html.fromHtml("<big><b>Queries (" + queries.size() + ")</b></big>"));
        mainLayout.addView(count);
        for (ValueMap query : queries) {
            TextView row = new TextView(context);
            row.setTextColor(Color.BLACK);
            row.setPadding(0, 5, 0, 5);
            // Subject id, create date and title are escaped, so characters such as < in them show
            // as text; each row is the bold id, the status label and the date, then the title on a
            // second line.
            row.setText(Html.fromHtml("<b>" + Html.escapeHtml(query.entries.get("subjectid")) + "</b> &nbsp; "
                    + AppUtils.getQueryStatusLabel(query.entries.get("resolvestatus")) + " &nbsp; "
                    + Html.escapeHtml(query.entries.get("querycreatedate")) + "<br>" + Html.escapeHtml(query.entries.get("querytitle"))));
            mainLayout.addView(row);
        }

        ScrollView scrollView = new ScrollView(context);
        // MATCH_PARENT both ways lets the scroll view take the whole container, so a long list
        // scrolls.
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        ));
        scrollView.addView(mainLayout);
        return scrollView;
    }
}
