/*
 * Club tab that shows the user's club or school club, switches between them when both exist, and
 * opens the club screens. init loads the logged-in user, seeds clubManager with the user's clubs
 * and roles, and registers with both managers, whose refresh callbacks run onRefresh; onDestroy
 * unregisters. onRefresh picks the club to show, fills the header, and passes the choice back
 * through clubManager.setMainClub. The click handlers act on the club that onRefresh last chose.
 */
package org.garlevel.tournament.activity.club;

import android.animation.Animator;
import android.support.v4.view.animation.FastOutLinearInInterpolator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.synodor.library.util.ContextUtil;
import com.synodor.library.view.recycler.EmptyView;

import org.garlevel.tournament.R;
import org.garlevel.tournament.activity.event.create.EventCreateListActivity;
import org.garlevel.tournament.activity.friend.VerifyActivity;
import org.garlevel.tournament.app.BaseFragment;
import org.garlevel.tournament.club.ClubEntry;
import org.garlevel.tournament.data.BookDBHelper;
import org.garlevel.tournament.friend.FriendEntry;
import org.garlevel.tournament.friend.OnRefreshListener;

/**
 *  俱乐部 UI
 */

public class ClubFragment extends BaseFragment implements OnRefreshListener {

	/**
	 * Logged-in user, set in init; its role for each club id gates the create action.
	 */
	private FriendEntry user;
	private ClubEntry myClub;
	private ClubEntry mySchool;
	/**
	 * The club on screen, set to myClub, mySchool or null by onRefresh.
	 */
	private ClubEntry club;

	private View itemSearch, itemMember, itemApply, itemRank, itemCreate, itemInfo;

	private ImageView icon, other;
	private TextView txtName, txtCity, txtCreate;
	private EmptyView emptyView;
	private ImageView imgCreate;

	@Override
	public void findView(LayoutInflater inflater, ViewGroup container) {
		super.findView(inflater, container);
		root = inflater.inflate(R.layout.fragment_club, container, false);
		itemSearch = root.findViewById(R.id.itemSearch);            // 找俱乐部
		itemMember = root.findViewById(R.id.itemMember);            // 俱乐部管理
		itemApply = root.findViewById(R.id.itemApply);                // 审核加入申请
		itemRank = root.findViewById(R.id.itemRank);                // 积分榜
		itemCreate = root.findViewById(R.id.itemCreate);            // 创建赛事|表彰
		itemInfo = root.findViewById(R.id.itemInfo);                // 俱乐部详情

		icon = (ImageView) root.findViewById(R.id.icon);            // 头像
		other = (ImageView) root.findViewById(R.id.other);
		txtName = (TextView) root.findViewById(R.id.txtName);
		txtCity = (TextView) root.findViewById(R.id.txtCity);
		emptyView = (EmptyView) root.findViewById(R.id.emptyView);
		imgCreate = (ImageView) root.findViewById(R.id.imgCreate);
		txtCreate = (TextView) root.findViewById(R.id.txtCreate);
	}

	@Override
	public void init() {
		super.init();
		// The empty view's button reads user only when clicked, which is after init has assigned
		// it below.
		emptyView.setContext(R.drawable.ic_store_mall_directory, R.string.empty_club_title, R.string.empty_club_hint,
				R.string.empty_club_button, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(user.isVerify()) {
							ClubSearchActivity.start(getActivity());
						} else {
							VerifyActivity.start(getActivity());
							Toast.makeText(getActivity(), "完成实名认证即可申请加入俱乐部！", Toast.LENGTH_LONG).show();
						}
					}
				});

		// The friend manager must hold the logged-in user; a null result would fail on the next
		// line.
		user = friendManager.getFriend(loginManager.getUID());
		clubManager.initClubs(user.getClubs(), user.getRoles());
		// From here each friend or club refresh calls onRefresh, so the view follows data changes
		// until onDestroy.
		friendManager.addFriendRefreshListener(this);
		clubManager.addClubRefreshListener(this);
	}

	@Override
	public void onRefresh() {

		myClub = clubManager.getMyClub();    // 找到我的俱乐部
		mySchool = clubManager.getMySchool();

		// Keep the current choice while it still equals either club; otherwise, on first run or
		// after a change, prefer myClub.
		if(myClub == null && mySchool == null) {    // 空俱乐部
			club = null;
		} else if(club == null || (!club.equals(myClub) && !club.equals(mySchool))) {   // 第一次 或者数据变化了
			club = myClub != null ? myClub : mySchool;
		}

		// No club: hide both icons, clear the text and show the empty view, whose button leads to
		// club search or to verification.
		if(club == null) {
			icon.setVisibility(View.INVISIBLE);
			other.setVisibility(View.INVISIBLE);
			txtName.setText("");
			txtCity.setText("");
			emptyView.setVisibility(View.VISIBLE);
		} else {
			ContextUtil.loadImage(icon, club.getIcon(), R.mipmap.display_club);
			icon.setVisibility(View.VISIBLE);
			txtName.setText(club.getName());
			txtCity.setText(BookDBHelper.getInstance(getActivity()).queryCity(club.getCity()));

			// 有权限的状态 颜色高亮
			int role = user.getRole(club.getId());
			imgCreate.setColorFilter(getResources().getColor(
					role > 1 ? R.color.active_icon_light: R.color.inactive_icon_light));
			txtCreate.setTextColor(getResources().getColor(
					role > 1 ? R.color.secondary_text_light: R.color.disabled_text_light));

			// 有两个俱乐部时 允许来回切换
			if(myClub != null && mySchool != null) {
				// Whichever club is not shown goes in the small icon, and tapping it swaps the
				// two.
				ClubEntry cb = club.equals(myClub) ? mySchool: myClub;			// 另一个俱乐部显示在小图标
				ContextUtil.loadImage(other, cb.getIcon(), R.mipmap.display_club);
				other.setVisibility(View.VISIBLE);
			} else {
				other.setVisibility(View.INVISIBLE);
			}
			emptyView.setVisibility(View.GONE);
		}
		// Publishes the choice on every refresh, null included.
		clubManager.setMainClub(club);
	}

	@Override
	public void setListener() {
		super.setListener();
		icon.setOnClickListener(this);
		other.setOnClickListener(this);

		itemSearch.setOnClickListener(this);
		itemMember.setOnClickListener(this);
		itemApply.setOnClickListener(this);
		itemRank.setOnClickListener(this);
		itemInfo.setOnClickListener(this);
		itemCreate.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.other:
				// The swap only runs with two clubs. Both views slide toward each other's position
				// over 300 ms while their scales change: with icon at x 0, width 72 and other at x
				// 200, width 44, the icon moves by 200 - 28/2 = 186 and other by -200 + 14 = -186.
				if(myClub != null && mySchool != null) {
					// 大小图标交换位置和大小 动画结束后切换当前俱乐部
					icon.animate().translationX(-icon.getX() + other.getX() - (icon.getWidth() - other.getWidth())/2).setInterpolator(new FastOutLinearInInterpolator()).setDuration(300)
							.scaleX(0.6111111f).scaleY(0.6111111f);
					other.animate().translationX(-other.getX() + icon.getX() + (icon.getWidth() - other.getWidth())/2).setInterpolator(new FastOutLinearInInterpolator()).setDuration(300)
							.scaleX(1.6363636f).scaleY(1.6363636f).setListener(new Animator.AnimatorListener() {
						@Override
						public void onAnimationStart(Animator animation) {}
						@Override
						public void onAnimationEnd(Animator animation) {
							// Only other's animation has this listener; it puts both views back to
							// their resting position and size before the images are reloaded for
							// the swapped clubs.
							icon.setTranslationX(0f);
							icon.setScaleX(1f);
							icon.setScaleY(1f);
							other.setTranslationX(0f);
							other.setScaleX(1f);
							other.setScaleY(1f);
							// The new club equals myClub or mySchool, so onRefresh keeps it instead of
							// picking myClub again.
							club = club.equals(myClub) ? mySchool: myClub;
							onRefresh();
						}
						@Override
						public void onAnimationCancel(Animator animation) { }
						@Override
						public void onAnimationRepeat(Animator animation) { }
					});
				}
				break;
			case R.id.itemSearch:
				ClubSearchActivity.start(getActivity());
				break;
			case R.id.itemMember:
				// The member, apply and info screens need a club, so these taps do nothing while
				// none is shown.
				if(club != null) {
					ClubMemberActivity.start(getActivity(), club);
				}
				break;
			case R.id.itemRank:
				// The rank screen opens without a club, unlike the other club items.
				ClubMemberRankActivity.start(getActivity());
				break;
			case R.id.itemApply:
				if(club != null) {
					ClubMemberAppyActivity.start(getActivity(), club);
				}
				break;
			case R.id.itemCreate:
				if(club != null && user.getRole(club.getId()) > 1) {
					EventCreateListActivity.start(getActivity(), club);
				}
				break;
			case R.id.itemInfo:
				if(club != null) {
					ClubInfoActivity.start(getActivity(), club.getId());
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onDestroy() {
		// Unregisters what init registered, so the managers stop calling onRefresh on this
		// destroyed fragment.
		friendManager.removeFriendRefreshListener(this);
		clubManager.removeClubRefreshListener(this);
		super.onDestroy();
	}
}
