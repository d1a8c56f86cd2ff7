/*
 * Wrapper holding one list of Member; the getter returns the stored reference, which is null until
 * set.
 */
package com.yr.gamesdk.bean;

import java.util.List;

public class MemberModel {
    private List<Member> memberList;

    public List<Member> getMemberList() {
        return memberList;
    }

    public void setMemberList(List<Member> memberList) {
        this.memberList = memberList;
    }
}
