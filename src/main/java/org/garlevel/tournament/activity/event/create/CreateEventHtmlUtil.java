/*
 * Builds an HTML page that describes an event from its EventEntry and the host club. The page is
 * assembled in a fixed order: sponsor, an optional co-organizer, fixed text about the event, the
 * registration deadline, the date range, description and reward, then each group's settings with a
 * table of its rounds, optional notes, and the club phone. Text taken from the event or club
 * passes through escape before insertion, so markup characters show as plain text. The class holds
 * no state, and create is its only public entry.
 */
package org.garlevel.tournament.activity.event.create;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;

import java.util.List;

import org.garlevel.tournament.R;
import org.garlevel.tournament.club.ClubEntry;
import org.garlevel.tournament.event.EventEntry;
import org.garlevel.tournament.game.GameUtil;
import org.garlevel.tournament.util.FormatUtil;

public class CreateEventHtmlUtil {

	public static String create(Context context, EventEntry event, ClubEntry club) {
		// Patterns for Android DateFormat: the short one is a date only, and the long one adds an
		// AM/PM marker and a 12-hour time.
		String shortDate = "yyyy年M月d日";
		String longDate = "yyyy年M月d日 aa h:mm";

		StringBuffer buffer = new StringBuffer();

		buffer.append("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"></head><body>");

		buffer.append("<h3>主办单位：</h3>");

		buffer.append(String.format("<p>%s</p>", escape(event.getSponsor())));

		// Optional sections appear only when their text is neither null nor empty.
		if (!TextUtils.isEmpty(event.getOrganizer())) {
			buffer.append("<h3>协办单位：</h3>");
			buffer.append(String.format("<p>%s</p>", escape(event.getOrganizer())));
		}

		buffer.append("<h3>赛事项目：</h3><p>国际象棋</p>");

		buffer.append("<h3>赛事日程：</h3><p>赛事地点：《开赛了》APP</p>");

		// Registration runs until the event start time, formatted with the long pattern.
		buffer.append(String.format("<p>报名时间：即日起至<font color = \"#FF0000\" >%s</font>止</p>", DateFormat.format(longDate, event.getStartTime())));
		buffer.append(String.format("<p>赛事时间：<font color = \"#FF0000\">%s</font> ~ <font color = \"#FF0000\">%s</font></p>", DateFormat.format(shortDate, event.getStartTime()), DateFormat.format(shortDate, event.getEndTime())));

		buffer.append("<h3>赛事办法：</h3>");
		buffer.append("<p>1、采用中国国际象棋协会审定的最新竞赛规则；</p>");
		buffer.append("<p>2、由开赛了平台瑞士制、Q赛编排系统自动编排对阵；</p>");
		buffer.append("<p>4、得分相同的情况按对手分破同分；</p>");
		buffer.append("<p>5、如有人数不足的情况，系统会启用特殊的编排规则；</p>");
		buffer.append("<p>6、按新等级分计算标准计算等级分；</p>");

		buffer.append("<h3>赛事简介：</h3>");
		buffer.append(String.format("<p>%s</p>", escape(event.getDescription())));

		buffer.append("<h3>奖励办法：</h3>");
		buffer.append(String.format("<p>%s</p>", escape(event.getReward())));

		buffer.append("<h3>分组及轮次：</h3>");
		for (EventEntry.Group group : event.getGroups()) {
			buffer.append(String.format("<p>%s</p>", escape(group.getName())));
			// The variant goes through GameUtil to get its index into variant_types, while the
			// pairing value indexes pairing_types directly, so it must lie within that array.
			buffer.append(String.format("<p>比赛类型：%s</p>", context.getResources().getStringArray(R.array.variant_types)[GameUtil.getVariantId(group.getVariant())]));
			buffer.append(String.format("<p>编排办法：%s</p>", context.getResources().getStringArray(R.array.pairing_types)[group.getPairing()]));
			// Prints the base time and the increment as given; for example, 15 and 10 print
			// "15+10".
			buffer.append(String.format("<p>时制：%d+%d</p>", group.getTime(), group.getAdd()));
			buffer.append(String.format("<p>报名费：<font color = \"#FF0000\">%s</font >/人</p>", FormatUtil.getPrice(group.getPrice())));

			buffer.append("<table width = \"99%\" border = \"1\" align = \"center\"><tbody><tr><td><div align = \"center\" >轮次</div></td><td><div align = \"center\">时间</div></td></tr>");
			List<Long> rounds = group.getRounds();
			// Rows are numbered from 1, so the first timestamp in rounds is shown as round 1.
			for (int n = 0; n < rounds.size(); n++) {
				buffer.append("<tr>");
				buffer.append(String.format("<td><div align = \"center\" >第%d轮</div></td>", (n + 1)));
				buffer.append(String.format("<td><div align = \"center\" >%s</div></td>", DateFormat.format(longDate, rounds.get(n))));
				buffer.append("</tr>");
			}
			buffer.append("</tbody></table>");
		}

		if (!TextUtils.isEmpty(event.getAttention())) {
			buffer.append("<h3>注意事项：</h3>");
			buffer.append(String.format("<p>%s</p>", escape(event.getAttention())));
		}

		buffer.append("<h3>联系方式：</h3>");
		// The phone goes straight after the heading, without a paragraph tag.
		buffer.append(escape(club.getPhone()));

		buffer.append("</body></html>");

		return buffer.toString();
	}

	private static String escape(String text) {
		// Null passes through unchanged; otherwise htmlEncode turns characters such as < and &
		// into entities, so "a<b" becomes "a&lt;b".
		return text == null ? null : TextUtils.htmlEncode(text);
	}
}
