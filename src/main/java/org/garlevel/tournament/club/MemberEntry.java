package org.garlevel.tournament.club;

import org.garlevel.tournament.friend.FriendEntry;

/**
 * A club member and its role: 0 applicant, 1 member, 2 manager, 3 owner. The ranking screen keeps
 * the member's score in role.
 */
public class MemberEntry {
    private FriendEntry friend;
    private int role;

    public FriendEntry getFriend() {
        return friend;
    }

    public void setFriend(FriendEntry friend) {
        this.friend = friend;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }
}
