/*
 * Shows one club's details. start passes the club id as the "club" extra. setView reads it, taking
 * 0 when it is absent, fetches the entry through clubManager.showClub and registers with both
 * managers, whose refresh callbacks run onRefresh to fill the views; onDestroy unregisters.
 */
package org.garlevel.tournament.activity.club;

import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.synodor.library.base.L;
import com.synodor.library.util.ContextUtil;

import org.garlevel.tournament.R;
import org.garlevel.tournament.app.BaseActivity;
import org.garlevel.tournament.club.ClubEntry;
import org.garlevel.tournament.data.BookDBHelper;
import org.garlevel.tournament.friend.OnRefreshListener;

/**
 *  俱乐部信息
 */

public class ClubInfoActivity extends BaseActivity implements OnRefreshListener {

	private ClubEntry club;
	private ImageView icon;
	private TextView txtName, txtCity, txtId, txtOwner, txtPhone, txtAddress, txtDescription;

	public static void start(Context activity, int club) {
		Intent intent = new Intent(activity, ClubInfoActivity.class);
		intent.putExtra("club", club);
		activity.startActivity(intent);
	}

	@Override
	public void findView() {
		super.findView();
		setContentView(R.layout.activity_club);
		icon = (ImageView) findViewById(R.id.icon);
		txtName = (TextView) findViewById(R.id.txtName);
		txtCity = (TextView) findViewById(R.id.txtCity);
		txtId = (TextView) findViewById(R.id.txtId);
		txtOwner = (TextView) findViewById(R.id.txtOwner);
		txtPhone = (TextView) findViewById(R.id.txtPhone);
		txtAddress = (TextView) findViewById(R.id.txtAddress);
		txtDescription = (TextView) findViewById(R.id.txtDescription);
	}

	@Override
	public void setView() {
		super.setView();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		int cid = getIntent().getIntExtra("club", 0);
		// The entry is fetched once here; onRefresh reads this same object and does not fetch it
		// again. club must be non-null, since the next line calls toString on it.
		club = clubManager.showClub(cid);
		L.e(this, club.toString());
		clubManager.addClubRefreshListener(this);
		friendManager.addFriendRefreshListener(this);
	}

	@Override
	public void onRefresh() {
		ContextUtil.loadImage(icon, club.getIcon(), R.mipmap.display_club);
		txtName.setText(club.getName());
		txtCity.setText(BookDBHelper.getInstance(this).queryCity(club.getCity()));
		// E.g. club id 12 shows as "ID:12".
		txtId.setText("ID:" + String.valueOf(club.getId()));
		// An owner id of 0 or less skips the lookup, leaving the owner text as it was.
		if(club.getOwner() > 0) txtOwner.setText(friendManager.getFriend(club.getOwner()).getName());
		txtPhone.setText(club.getPhone());
		txtAddress.setText(club.getAddress());
		txtDescription.setText(club.getDescribe());
	}

	@Override
	public void setConnectView() {
		super.setConnectView();
		setActionBarTitle(R.string.club_info);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
			default:
				break;
		}
		// Returns true for every item, marking each one as handled, including items other than
		// home.
		return true;
	}

	@Override
	public void onDestroy() {
		// Undoes the two registrations made in setView, so refreshes stop reaching this activity.
		clubManager.removeClubRefreshListener(this);
		friendManager.removeFriendRefreshListener(this);
		super.onDestroy();
	}
}
