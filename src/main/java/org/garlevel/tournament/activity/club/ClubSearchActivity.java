/*
 * Lets the signed-in user search clubs by text and send a request to join one. Submitting a query
 * sends a search with the trimmed text wrapped in % wildcards. The answer arrives as a
 * "SEARCH_CLUB" broadcast of club ids, which onReceive resolves through clubManager into the
 * adapter's list. Tapping a row opens that club's info screen, and the row's button sends a join
 * request that stays locked by the enable flag until a "JOIN_CLUB" broadcast answers. enableClub
 * and enableSchool are recomputed in setView and on every club or friend refresh, and they decide
 * which join buttons are active.
 */
package org.garlevel.tournament.activity.club;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.synodor.library.util.ContextUtil;
import com.synodor.library.util.ViewUtil;
import com.synodor.library.view.recycler.EmptyView;
import com.synodor.library.view.recycler.SimpleDividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

import org.garlevel.tournament.R;
import org.garlevel.tournament.app.BaseActivity;
import org.garlevel.tournament.club.ClubEntry;
import org.garlevel.tournament.friend.FriendEntry;
import org.garlevel.tournament.friend.OnRefreshListener;

public class ClubSearchActivity extends BaseActivity implements OnRefreshListener {

	private SearchView searchView;
	private RecyclerView recyclerView;
	private EmptyView emptyView;
	private RespondAdapter adapter;

	private FriendEntry user;
	/**
	 * Blocks a second join request while one is pending. A button click clears it, and any
	 * JOIN_CLUB broadcast sets it again, whether the join succeeded or not.
	 */
	private boolean enable = true;
	/**
	 * True while the user has no club, so rows of type 0 get an active join button.
	 */
	private boolean enableClub = true;
	/**
	 * True while the user has no school, so rows of type 1 get an active join button.
	 */
	private boolean enableSchool = true;

	public static void start(Activity activity) {
		Intent intent = new Intent(activity, ClubSearchActivity.class);
		activity.startActivity(intent);
	}

	@Override
	public void findView() {
		super.findView();
		// The layout must be set before the findViewById calls, or they find no views.
		setContentView(R.layout.activity_recycler);
		recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
		emptyView = (EmptyView) findViewById(R.id.emptyView);
	}

	@Override
	public void setView() {
		super.setView();

		getSupportActionBar().setTitle("");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The current user is looked up by login UID; a join button for a kind of group is enabled
		// only while the user belongs to none of that kind.
		user = friendManager.getFriend(loginManager.getUID());
		enableClub = user.getClub(clubManager) == null;
		enableSchool = user.getSchool(clubManager) == null;

		recyclerView.addItemDecoration(new SimpleDividerItemDecoration(this, R.drawable.divider));

		recyclerView.setLayoutManager(new LinearLayoutManager(this));

		// Making the list focusable lets onQueryTextSubmit move focus off the search field by
		// calling requestFocus on it.
		recyclerView.setFocusable(true);
		recyclerView.setFocusableInTouchMode(true);

		adapter = new RespondAdapter();
		recyclerView.setAdapter(adapter);

		emptyView.setContext(R.string.empty_search);
		// The list is still empty here, so the empty message shows until the first result arrives.
		emptyView.setVisibility(adapter.list.isEmpty() ? View.VISIBLE : View.GONE);

		// Registering makes onRefresh recompute the flags when club or friend data changes;
		// onDestroy removes both listeners so the managers stop calling a destroyed activity.
		clubManager.addClubRefreshListener(this);
		friendManager.addFriendRefreshListener(this);
	}

	@Override
	public void setListener() {
		super.setListener();
		// Subscribes to the two actions that onReceive branches on.
		registerReceiver("SEARCH_CLUB");
		registerReceiver("JOIN_CLUB");
	}

	@Override
	public void onReceive(Intent intent) {
		if ("SEARCH_CLUB".equals(intent.getAction())) {
			// Each search replaces the earlier results instead of adding to them.
			adapter.list.clear();

			int[] clubs = intent.getIntArrayExtra("clubs");
			for (int id : clubs) {
				ClubEntry club = clubManager.getClub(id);
				// contains uses equals, so repeated ids that resolve to equal entries add only one
				// row; for example, ids [3, 3, 5] give two rows.
				if (!adapter.list.contains(club)) {
					adapter.list.add(club);
				}
			}
			adapter.notifyDataSetChanged();
			emptyView.setVisibility(adapter.list.isEmpty() ? View.VISIBLE : View.GONE);

		} else if ("JOIN_CLUB".equals(intent.getAction())) {
			// Any answer re-enables joining, so after a failed request the user can try again.
			enable = true;
			boolean result = intent.getBooleanExtra("result", false);
			if (result) {
				Toast.makeText(this, "加入申请已提交", Toast.LENGTH_LONG).show();
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onRefresh() {
		enableClub = user.getClub(clubManager) == null;
		enableSchool = user.getSchool(clubManager) == null;
		adapter.notifyDataSetChanged();
		emptyView.setVisibility(adapter.list.isEmpty() ? View.VISIBLE : View.GONE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.menu_search, menu);

		MenuItem menuSearch = menu.findItem(R.id.action_search);
		searchView = (SearchView) MenuItemCompat.getActionView(menuSearch);

		searchView.setQueryHint(getString(R.string.hint_search_club));
		ViewUtil.setSearchViewCursorWhite(searchView);

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {

				recyclerView.requestFocus();

				// Wrapping in % gives a match-anywhere pattern; for example, " chess " becomes
				// "%chess%".
				sendWork.searchClub("%" + query.trim() + "%");
				// Returning false leaves SearchView to run its default submit handling.
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {

				// Returning true marks each text change as handled, so typing alone never starts a
				// search.
				return true;
			}
		});

		// Expands the search field at once, so it is open when the screen appears.
		searchView.onActionViewExpanded();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

			case android.R.id.home:
				onBackPressed();
				break;
		}

		// Every item counts as handled, including any other than home.
		return true;
	}

	@Override
	public void onDestroy() {
		clubManager.removeClubRefreshListener(this);
		friendManager.removeFriendRefreshListener(this);
		super.onDestroy();
	}

	/**
	 * Row views carry their ClubEntry as a tag, so the shared click listeners can tell which club
	 * was tapped.
	 */
	public class RespondHolder extends RecyclerView.ViewHolder {

		ImageView imgHead;
		TextView txtName;
		TextView txtState;
		View button;

		public RespondHolder(View itemView) {
			super(itemView);

			imgHead = (ImageView) itemView.findViewById(R.id.imgHead);
			txtName = (TextView) itemView.findViewById(R.id.txtName);
			txtState = (TextView) itemView.findViewById(R.id.txtState);
			button = itemView.findViewById(R.id.button);

			// Every row shares these two listener instances; each finds its club through the tag
			// set in onBindViewHolder.
			itemView.setOnClickListener(onItemClickListener);
			button.setOnClickListener(onButtonClickListener);
		}
	}

	class RespondAdapter extends RecyclerView.Adapter<RespondHolder> {

		List<ClubEntry> list = new ArrayList<ClubEntry>();

		public RespondHolder onCreateViewHolder(ViewGroup parent, int viewType) {

			View itemView = LayoutInflater.from(ClubSearchActivity.this).inflate(R.layout.recycler_club, parent, false);
			return new RespondHolder(itemView);
		}

		public void onBindViewHolder(RespondHolder holder, int position) {

			ClubEntry club = list.get(position);
			// Both the row and its button get the tag, because each has its own listener that
			// reads it.
			holder.itemView.setTag(club);
			holder.button.setTag(club);

			ContextUtil.loadImage(holder.imgHead, club.getIcon(), R.mipmap.display_club);
			holder.txtName.setText(club.getName());
			holder.txtState.setText(club.getDescribe());

			// type 0 is a club, type 1 a school
			if (club.getType() == 0) {
				holder.button.setEnabled(enableClub);
			} else if (club.getType() == 1) {
				holder.button.setEnabled(enableSchool);
			} else {
				// Any type other than 0 or 1 never gets an active join button.
				holder.button.setEnabled(false);
			}
		}

		public int getItemCount() {
			return list.size();
		}
	}

	View.OnClickListener onItemClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			ClubEntry club = (ClubEntry) v.getTag();
			ClubInfoActivity.start(ClubSearchActivity.this, club.getId());
		}
	};

	View.OnClickListener onButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (enable) {
				// The flag is cleared before sending, so quick repeat taps on any row send only
				// one request.
				enable = false;
				ClubEntry club = (ClubEntry) v.getTag();
				sendWork.joinClub(club);
			}
		}
	};
}
