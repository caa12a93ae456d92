/*
 * Holds shared comparators for sorting the app's entry types, each built on the int, long and
 * string comparators from the library's ComparatorUtil. None of them keeps state: each reads
 * getters from the two entries and compares a first key, and some fall back to a second key when
 * the first ties. The fields are public static and not final, so any caller can read them and also
 * replace them.
 */
package org.garlevel.tournament.util;

import com.synodor.library.util.ComparatorUtil;

import java.util.Comparator;

import org.garlevel.tournament.club.MemberEntry;
import org.garlevel.tournament.event.EventEntry;
import org.garlevel.tournament.event.JoinEntry;
import org.garlevel.tournament.event.NotifyManager;
import org.garlevel.tournament.event.ResultTable;
import org.garlevel.tournament.friend.SimpleClubEntry;
import org.garlevel.tournament.game.GameTable;

public class ComparatorBuilder {

    public static Comparator<JoinEntry> joinComparator = new Comparator<JoinEntry>() {

        @Override
        public int compare(JoinEntry o1, JoinEntry o2) {
            // Compares gid alone through the reverse long comparator, so two joins with the same
            // gid compare as 0.
            return ComparatorUtil.longReverseComparator.compare(o1.getGid(), o2.getGid());
        }
    };

    public static Comparator<EventEntry> eventComparator = new Comparator<EventEntry>() {

        @Override
        public int compare(EventEntry o1, EventEntry o2) {
            // Starting at 1 makes the lower-state entry sort after the higher one. For example,
            // states 2 and 1 give -1, so higher states come first, and only equal states reach the
            // start-time comparison.
            int result = 1;
            int state1 = o1.getState();
            int state2 = o2.getState();
            if (state1 > state2) {
                result = -1;
            } else if (state1 >= state2) {
                // state 1: earlier start first, otherwise later start first
                if (state1 == 1) {
                    // Negating the reverse comparator flips its direction, so state 1 events sort
                    // by start time the opposite way from events in every other state.
                    result = -ComparatorUtil.longReverseComparator.compare(o1.getStartTime(), o2.getStartTime());
                } else {
                    result = ComparatorUtil.longReverseComparator.compare(o1.getStartTime(), o2.getStartTime());
                }
            }
            return result;
        }
    };

    public static Comparator<MemberEntry> memberComparator = new Comparator<MemberEntry>() {

        @Override
        public int compare(MemberEntry o1, MemberEntry o2) {
            // Role decides first through the reverse int comparator, and the friend's name only
            // breaks ties. On a tie, getFriend() must be non-null on both entries.
            if (o1.getRole() == o2.getRole()) {
                return ComparatorUtil.stringComparator.compare(o1.getFriend().getName(), o2.getFriend().getName());
            } else {
                return ComparatorUtil.intReverseComparator.compare(o1.getRole(), o2.getRole());
            }
        }
    };

    public static Comparator<SimpleClubEntry> clubComparator = new Comparator<SimpleClubEntry>() {

        @Override
        public int compare(SimpleClubEntry o1, SimpleClubEntry o2) {
            // Ascending by id through the plain int comparator; duplicate ids compare as 0.
            return ComparatorUtil.intComparator.compare(o1.getId(), o2.getId());
        }
    };

    public static Comparator<GameTable.RoundGameEntry> roundGameComparator = new Comparator<GameTable.RoundGameEntry>() {

        @Override
        public int compare(GameTable.RoundGameEntry o1, GameTable.RoundGameEntry o2) {
            // Rounds are compared with the plain long comparator, the opposite direction from the
            // notification time comparator below.
            return ComparatorUtil.longComparator.compare(o1.getRound(), o2.getRound());
        }
    };

    public static Comparator<NotifyManager.NotifyEntry> notifyComparator = new Comparator<NotifyManager.NotifyEntry>() {

        @Override
        public int compare(NotifyManager.NotifyEntry o1, NotifyManager.NotifyEntry o2) {
            return ComparatorUtil.longReverseComparator.compare(o1.getTime(), o2.getTime());
        }
    };

    public static Comparator<MemberEntry> memberRankComparator = new Comparator<MemberEntry>() {

        @Override
        public int compare(MemberEntry o1, MemberEntry o2) {
            // Same role order as memberComparator but without the name tie-break, so members of
            // equal role compare as 0 and a stable sort keeps their incoming order.
            return ComparatorUtil.intReverseComparator.compare(o1.getRole(), o2.getRole());
        }
    };

    public static Comparator<ResultTable.ResultEntry> resultComparator = new Comparator<ResultTable.ResultEntry>() {
        @Override
        public int compare(ResultTable.ResultEntry o1, ResultTable.ResultEntry o2) {
            // The primary score decides first, and the second score is consulted only when the
            // primary scores are equal.
            int result = ComparatorUtil.intReverseComparator.compare(o1.getScore(), o2.getScore());
            if (result != 0) return result;
            // Entries equal on both scores compare as 0.
            return ComparatorUtil.intReverseComparator.compare(o1.getSecondScore(), o2.getSecondScore());
        }
    };

}
