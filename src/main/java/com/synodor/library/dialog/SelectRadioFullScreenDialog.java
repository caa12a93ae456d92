/*
 * Full-screen single-choice list. The caller passes a title and string items, and optionally a
 * preselected index, a theme and a search hint. It gets back the tapped item's index in the
 * "select" extra of RESULT_OK, or RESULT_CANCELED on back or close. Two adapters share one row
 * layout: adapter holds every item, while searchAdapter holds the items that match the current
 * query, with each match highlighted. Search appears only when a hint is given: opening it shows
 * the search list and its empty view, and closing hides them again. Rows report clicks to the
 * activity, which maps the clicked text back to its index in the full list.
 */
package com.synodor.library.dialog;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.synodor.library.R;
import com.synodor.library.base.LibBaseActivity;
import com.synodor.library.util.CharSequenceUtil;
import com.synodor.library.util.CollectionUtil;
import com.synodor.library.util.ContextUtil;
import com.synodor.library.util.PatternUtil;
import com.synodor.library.util.ViewUtil;
import com.synodor.library.view.recycler.SimpleDividerItemDecoration;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class SelectRadioFullScreenDialog extends LibBaseActivity {

    private RecyclerView recyclerView;
    private RecyclerView searchRecyclerView;
    private TextView searchEmptyView;

    private SearchView searchView;
    private TextAdapter adapter;
    private TextAdapter searchAdapter;

    /**
     * Holds the text of the selected item, not its index, and rows compare against it to draw the
     * checked radio. It stays empty when nothing valid was preselected.
     */
    private String select;
    /**
     * The original array from the intent. Search filters against it again on every query change.
     */
    private String[] items;

    /**
     * The shorter overloads fill in theme -1 (default theme), select -1 (nothing checked) and a
     * null search hint (no search menu).
     */
    public static void start(Activity activity, int requestCode, String title, String[] items) {
        start(activity, requestCode, -1, title, items, -1, null);
    }

    public static void start(Activity activity, int requestCode, int theme, String title, String[] items) {
        start(activity, requestCode, theme, title, items, -1, null);
    }

    public static void start(Activity activity, int requestCode, String title, String[] items,
                             int select) {
        start(activity, requestCode, -1, title, items, select, null);
    }

    public static void start(Activity activity, int requestCode, int theme, String title, String[] items,
                             int select) {
        start(activity, requestCode, theme, title, items, select, null);
    }

    public static void start(Activity activity, int requestCode, String title, String[] items,
                             int select, String searchHint) {
        start(activity, requestCode, -1, title, items, select, searchHint);
    }

    public static void start(Activity activity, int requestCode, int theme, String title, String[] items,
                             int select, String searchHint) {
        Intent intent = new Intent(activity, SelectRadioFullScreenDialog.class);
        intent.putExtra("theme", theme);
        intent.putExtra("title", title);
        intent.putExtra("items", items);
        intent.putExtra("select", select);
        // A null hint is stored as is, and onCreateOptionsMenu uses that to leave the search menu
        // out.
        intent.putExtra("search", searchHint);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void setTheme() {
        int theme = getIntent().getIntExtra("theme", -1);
        if (theme != -1) {
            setTheme(theme);
        }
    }

    @Override
    public void findView() {
        super.findView();
        setContentView(R.layout.dialog_select_radio);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        searchRecyclerView = (RecyclerView) findViewById(R.id.searchRecyclerView);
        searchEmptyView = (TextView) findViewById(R.id.searchEmptyView);
    }

    @Override
    public void setView() {
        super.setView();

        // An index outside 0..items.length-1, including the default -1, leaves no row checked.
        // Example: select 2 with three items checks the third.
        int sel = getIntent().getIntExtra("select", -1);
        items = getIntent().getStringArrayExtra("items");
        select = "";
        if (sel >= 0 && sel < items.length) {
            select = items[sel];
        }

        adapter = new TextAdapter();
        CollectionUtil.addAll(adapter.list, items);
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(this, R.drawable.divider));
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        searchAdapter = new TextAdapter();
        searchRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        searchRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(this, R.drawable.divider));
        searchRecyclerView.setHasFixedSize(true);
        searchRecyclerView.setAdapter(searchAdapter);

        ActionBar actionBar = getSupportActionBar();
        // The close icon replaces the up arrow and is handled by the home case in
        // onOptionsItemSelected.
        actionBar.setTitle(getIntent().getStringExtra("title"));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_close);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        String hint = getIntent().getStringExtra("search");
        // Without a hint no menu is inflated, so searchView stays null and onBackPressed takes its
        // plain path.
        if (hint == null) {
            return super.onCreateOptionsMenu(menu);
        } else {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_search, menu);
            MenuItem item = menu.findItem(R.id.action_search);
            searchView = (SearchView) MenuItemCompat.getActionView(item);
            searchView.setQueryHint(hint);

            ViewUtil.setSearchViewCursorWhite(searchView);

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // An empty query clears the results, blanks the message and makes the empty
                    // view translucent.
                    if (TextUtils.isEmpty(newText)) {
                        searchAdapter.list.clear();
                        searchAdapter.notifyDataSetChanged();
                        searchEmptyView.setText("");
                        searchEmptyView.setBackgroundColor(getResources().getColor(R.color.translucent));
                    } else {
                        searchAdapter.list.clear();
                        // Each non-empty query builds a fresh pattern and keeps, in their original
                        // order, the items that contain a match anywhere. onBindViewHolder then
                        // uses the same pattern for highlighting. Example: with items {"red",
                        // "green", "grey"} and a pattern that matches the text "gre", green and
                        // grey are kept.
                        searchAdapter.pattern = PatternUtil.create(newText);
                        for (String item : items) {
                            if (searchAdapter.pattern.matcher(item).find()) {
                                searchAdapter.list.add(item);
                            }
                        }
                        searchAdapter.notifyDataSetChanged();
                        // Unlike the empty-query case, the empty view now shows the empty-search
                        // message on an opaque light background.
                        searchEmptyView.setText(R.string.empty_search);
                        searchEmptyView.setBackgroundColor(getResources().getColor(R.color.background_light));
                    }
                    return true;
                }
            });
            searchView.setOnSearchClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opening the search field starts with an empty result list and makes both
                    // search views visible.
                    searchAdapter.list.clear();
                    searchAdapter.notifyDataSetChanged();
                    searchEmptyView.setText("");
                    searchEmptyView.setBackgroundColor(getResources().getColor(R.color.translucent));
                    searchEmptyView.setVisibility(View.VISIBLE);
                    searchRecyclerView.setVisibility(View.VISIBLE);
                }
            });
            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    searchAdapter.list.clear();
                    searchAdapter.notifyDataSetChanged();
                    searchEmptyView.setVisibility(View.GONE);
                    searchRecyclerView.setVisibility(View.GONE);
                    // Returning false lets SearchView go on with its own close handling.
                    return false;
                }
            });
            return super.onCreateOptionsMenu(menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default: // Do nothing
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // The selection is found by text: the clicked row's label is looked up in the full list,
        // so a tap in the search results still returns the index in the original items. With
        // duplicate labels indexOf returns the first one. Example: items {"A", "B", "A"} and a tap
        // on the last row return 0.
        select = ((TextView) v.findViewById(R.id.text)).getText().toString();
        int pos = adapter.list.indexOf(select);
        adapter.notifyDataSetChanged();
        searchAdapter.notifyDataSetChanged();
        setResult(RESULT_OK, new Intent().putExtra("select", pos));
        finish();
    }

    @Override
    public void onBackPressed() {
        // While search is expanded, back closes search rather than leaving the screen.
        // SearchView's close handling clears a non-empty query first, so the second call is the
        // one that collapses it.
        if (searchView != null && !searchView.isIconified()) {
            searchView.setIconified(true);
            searchView.setIconified(true);
        } else {
            setResult(RESULT_CANCELED);
            super.onBackPressed();
        }
    }

    public class TextHolder extends RecyclerView.ViewHolder {

        TextView text;
        ImageView select;

        public TextHolder(View view) {
            super(view);
            text = (TextView) view.findViewById(R.id.text);
            select = (ImageView) view.findViewById(R.id.select);
        }
    }

    /**
     * pattern stays null in the main adapter, while searchAdapter gets a new one on each non-empty
     * query.
     */
    class TextAdapter extends RecyclerView.Adapter<TextHolder> {

        public List<String> list;
        public Pattern pattern;

        public TextAdapter() {
            list = new ArrayList<>();
        }

        @Override
        public TextHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(SelectRadioFullScreenDialog.this)
                    .inflate(R.layout.recycler_select_radio, parent, false);
            // Each row's click is handled by the activity's onClick.
            view.setOnClickListener(SelectRadioFullScreenDialog.this);
            return new TextHolder(view);
        }

        @Override
        public void onBindViewHolder(TextHolder holder, int position) {
            String s = list.get(position);
            // The label is drawn with the matches of pattern in the theme's primary colour.
            holder.text.setText(CharSequenceUtil.highlight(s, pattern,
                    ContextUtil.getColor(SelectRadioFullScreenDialog.this, R.attr.colorPrimary)));

            // A row whose text equals the selected text shows the checked icon in the primary
            // colour, and every other row gets the unchecked icon. With duplicate labels, every
            // row equal to the selection shows checked.
            if (s.equals(select)) {
                holder.select.setImageResource(R.drawable.ic_radio_button_checked);
                holder.select.setColorFilter(
                        ContextUtil.getColor(SelectRadioFullScreenDialog.this, R.attr.colorPrimary));
            } else {
                holder.select.setImageResource(R.drawable.ic_radio_button_unchecked);
                holder.select.setColorFilter(getResources().getColor(R.color.active_icon_light));
            }
        }

        @Override
        public int getItemCount() {
            return list.size();
        }
    }

}
