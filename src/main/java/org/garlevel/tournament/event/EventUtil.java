/*
 * Checks whether a player may join a tournament group, returning 0 when the player may join or the
 * string resource that names the first rule that fails.
 */
package org.garlevel.tournament.event;

import org.garlevel.tournament.R;
import org.garlevel.tournament.friend.FriendEntry;

public class EventUtil {
    public static int isJoinLimitEnable(EventEntry.Group group, FriendEntry entry) {
        // Only verified players pass this check.
        int verify = entry.isVerify() ? 2 : 1;
        if (verify != 2)
            return R.string.error_join_verify;
        int sex = group.getSex();
        // The group's sex value is a bit mask: bit 2 admits players whose isSex is true, and bit 1
        // admits the others, so a value of 3 admits both.
        if ((sex & (entry.isSex() ? 2 : 1)) == 0)
            return R.string.error_join_sex;
        // A bound of -1 means there is no bound; all bounds are inclusive.
        if (group.getMinBron() != -1 && entry.getBron() < group.getMinBron())
            return R.string.error_join_age;
        if (group.getMaxBron() != -1 && entry.getBron() > group.getMaxBron())
            return R.string.error_join_age;
        if (group.getMinLevel() != -1 && entry.getLevel() < group.getMinLevel())
            return R.string.error_join_level;
        if (group.getMaxLevel() != -1 && entry.getLevel() > group.getMaxLevel())
            return R.string.error_join_level;
        if (group.getMinScore() != -1 && entry.getScore() < group.getMinScore())
            return R.string.error_join_score;
        if (group.getMaxScore() != -1 && entry.getScore() > group.getMaxScore())
            return R.string.error_join_score;
        // A null or empty club list admits players from any club.
        int[] clubs = group.getClubs();
        if (clubs == null || clubs.length <= 0)
            return 0;
        boolean isJoin = false;
        for (int club : clubs) {
            if (club == entry.getClub()) {
                isJoin = true;
                break;
            }
        }
        if (!isJoin)
            return R.string.error_join_club;
        return 0;
    }
}
