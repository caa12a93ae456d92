/*
 * Shows the tournament's HTML introduction text. setView displays whatever NetTextHelper already
 * holds for the event and asks it to load the text again. The fragment listens for the
 * event-specific broadcast action named by cast and redraws from the cache when it arrives.
 */
package org.garlevel.tournament.activity.event.join;

import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import org.garlevel.tournament.R;
import org.garlevel.tournament.app.BaseFragment;
import org.garlevel.tournament.data.NetTextHelper;
import org.garlevel.tournament.event.EventEntry;

/**
 * 赛事介绍
 */
public class JoinIntroductionFragment extends BaseFragment {

    private TextView txtContent;
    private EventEntry event;
    private String cast;


    @Override
    public void findView(LayoutInflater inflater, ViewGroup container) {
        root = inflater.inflate(R.layout.fragment_join_introduction, container, false);
        txtContent = (TextView) root.findViewById(R.id.txtContent);
    }

    @Override
    public void setView() {
        super.setView();
        event = eventManager.getEvent(getActivity().getIntent().getLongExtra("event", 0));
        // cast must be set here before setListener registers it as the broadcast action.
        cast = NetTextHelper.getInstance(getContext()).getEventCast(event.getId());
        String context = NetTextHelper.getInstance(getContext()).queryEvent(event.getId());
        // Null or empty text shows as blank instead of being parsed as HTML.
        txtContent.setText(TextUtils.isEmpty(context) ? "" : Html.fromHtml(context));
        NetTextHelper.getInstance(getContext()).loadEvent(event.getId());
    }

    @Override
    public void setListener() {
        super.setListener();
        registerReceiver(cast);
    }

    @Override
    public void onReceive(Intent intent) {
        // No super call and no other action is handled; only this event's own broadcast redraws
        // the text.
        if (cast.equals(intent.getAction())) {
            String context = NetTextHelper.getInstance(getContext()).queryEvent(event.getId());
            txtContent.setText(TextUtils.isEmpty(context) ? "" : Html.fromHtml(context));
        }
    }
}
