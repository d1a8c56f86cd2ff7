/*
 * Stores the saved login members as one fastjson-serialized MemberModel string under a single key
 * in private SharedPreferences. Every read parses that string again, and every write rebuilds and
 * commits the whole list. upsertMember and removeMember load into the members field, and
 * saveMember and removeMember then serialize it. The lastLogin flag, with the newest entry moved
 * to the end, marks the most recent login. The get methods apply different validity filters to the
 * same stored list.
 */
package storage2;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.yr.gamesdk.bean.Member;
import com.yr.gamesdk.bean.MemberModel;
import com.yr.gamesdk.utils.ContextUtil;
import com.yr.gamesdk.utils.Utility;
import com.yr.gamesdk.utils.logger.SDKLoggerUtil;

import java.util.ArrayList;
import java.util.List;

public class MemberCache {

    /**
     * The static prefs is filled by the constructor, so every method depends on the object having
     * been reached through getInstance.
     */
    private static SharedPreferences prefs = null;
    private static String prefName = "spJsonAccount";
    private static final String KEY_MEMBERS = "jsonMembers";
    /**
     * Member userType codes. Only TYPE_ACCOUNT entries are checked for a non-empty name and
     * password.
     */
    public static final int TYPE_ACCOUNT = 1;
    public static final int TYPE_THIRD_PARTY = 3;
    public static final int TYPE_GUEST = 2;

    private static MemberCache instance = null;

    private List<Member> members;

    /**
     * 全局设置Key-value的对象
     */
    private MemberCache() {
        // 初始化偏好设置对象
        initPrefs(ContextUtil.getApplicationContext());
    }

    public static MemberCache getInstance() {
        if (instance == null) {
            synchronized (MemberCache.class) {
                if (instance == null) {
                    instance = new MemberCache();
                }
            }
        }
        return instance;
    }

    /**
     * 初始化偏好设置对象
     *
     * @param context
     */
    private void initPrefs(Context context) {
        if (prefs == null) {
            prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        }
    }

    /**
     * 添加会员信息，用于老会员升级
     *
     * @param name
     * @param password
     */
    public void addMember(String name, String password) {
        saveMember(name, password, TYPE_ACCOUNT, false);
    }

    public void saveMember(String name, String password, int userType, boolean isOtherUserBinding) {
        // 处理会员列表
        upsertMember(name, password, userType, isOtherUserBinding);
        // 生成json串
        MemberModel memberModel = new MemberModel();
        memberModel.setMemberList(members);
        // 保存会员列表
        saveMembersJson(JSON.toJSONString(memberModel));
    }

    public List<Member> loadMembers() {
        // Returns null, not an empty list, both when nothing is stored and when the stored list is
        // empty.
        String jsonMembers = prefs.getString(KEY_MEMBERS, "");
        if (!TextUtils.isEmpty(jsonMembers)) {
            MemberModel memberModel = JSON.parseObject(jsonMembers, MemberModel.class);
            if (memberModel != null) {
                List<Member> members = memberModel.getMemberList();
                if (members != null && members.size() > 0) {
                    return members;
                }
            }
        }
        return null;
    }

    /**
     * Unlike loadMembers, this returns an empty list when members are stored but none is a
     * TYPE_ACCOUNT with both name and password. Other user types are dropped entirely.
     */
    public List<Member> loadValidAccounts() {
        String jsonMembers = prefs.getString(KEY_MEMBERS, "");
        if (!TextUtils.isEmpty(jsonMembers)) {
            MemberModel memberModel = JSON.parseObject(jsonMembers, MemberModel.class);
            if (memberModel != null) {
                List<Member> members = memberModel.getMemberList();
                List<Member> validMembers = new ArrayList<Member>();
                if (members != null && members.size() > 0) {
                    for (int i = 0; i < members.size(); i++) {
                        Member member = members.get(i);
                        if (member.getUserType() == TYPE_ACCOUNT) {
                            if (Utility.isNullOrEmpty(member.getUserName()) || Utility.isNullOrEmpty(member.getUserPassword())) {
                                continue;
                            } else {
                                validMembers.add(member);
                            }
                        }
                    }
                    return validMembers;
                }
            }
        }
        return null;
    }

    /**
     * 将Account追加到已有的account列表中,如果列表中已有，就更新
     *
     * @param name
     * @param password
     */
    private void upsertMember(String name, String password, int userType, boolean isOtherUserBinding) {
        // Example: stored [a, b(lastLogin)] and saving a gives [b, a(lastLogin)]. Every flag is
        // cleared, the old a is removed, and a new a is appended. With isOtherUserBinding set, the
        // stored password of a is kept instead of the one passed in.
        int exsitIndex = -1;

        // 1.取出Cache数据
        members = loadMembers();

        // 如果是第三方登录，那么就使用已保存的用户密码
        String finalPassword = password;
        // 2.将Account追加到已有的account列表中,如果列表中已有，就更新
        if (members != null) {
            // 如果列表中已有，就更新
            for (int i = 0; i < members.size(); i++) {
                Member member = members.get(i);
                // If a name occurs more than once, exsitIndex ends on the last match, so only that
                // entry is removed.
                if (member.getUserName().equals(name)) {
                    exsitIndex = i;
                    // 判定是否是第三方用户登录
                    if (isOtherUserBinding) {
                        // 如果是第三方，那么就保存用户本身的密码，详见上述说明finalPassword
                        finalPassword = member.getUserPassword();
                    }
                }
                // 清除所有已有用户的最后登录标记
                member.setLastLogin(false);
            }
            // 如果存在就删除，最后使用add添加到数组末端
            if (exsitIndex >= 0) {
                members.remove(exsitIndex);
            }
        } else {
            // 如果列表为空，就新建
            members = new ArrayList<Member>();
        }

        // The entry is built fresh, so only the fields set below carry over from the old one.
        Member member = new Member();
        member.setUserName(name);
        member.setUserPassword(finalPassword);
        // A binding that ends up with a non-empty password, whether passed or inherited, is stored
        // as TYPE_ACCOUNT whatever userType was given. Otherwise userType is stored as passed.
        if (isOtherUserBinding && !TextUtils.isEmpty(finalPassword)) {
            member.setUserType(TYPE_ACCOUNT);
        } else {
            member.setUserType(userType);
        }
        member.setOtherUserBinding(isOtherUserBinding);
        member.setLastLogin(true);

        members.add(member);
    }

    /**
     * 根据account移除一个用户
     *
     * @param userName
     */
    public void removeMember(String userName) {
        //1.读取所有的用户
        members = loadMembers();
        //2.遍历用户列表，判断用户name是否一致
        if (members != null && members.size() > 0) {
            for (int i = 0; i < members.size(); i++) {
                Member member = members.get(i);
                if (member.getUserName().equals(userName)) {
                    //3.移除该用户的信息
                    SDKLoggerUtil.getLogger().e("remove user:" + member.getUserName());
                    members.remove(member);
                }
            }
        }
        //创建一个用户列表模型
        MemberModel memberModel = new MemberModel();
        // When nothing was stored, members is null and a MemberModel holding a null list is
        // written back.
        memberModel.setMemberList(members);
        //以json数组的方式保存
        saveMembersJson(JSON.toJSONString(memberModel));
    }

    /**
     * 返回最后登陆的用户名和密码
     *
     * @return
     */
    public Member getLastLoginMember() {
        //1.获取所有的用户
        List<Member> accounts = loadMembers();
        //2.遍历所有的用户，返回出最后登陆的用户
        if (accounts != null && accounts.size() > 0) {
            for (Member account : accounts) {
                // TYPE_ACCOUNT entries without a name or password are skipped. Guest and
                // third-party entries are returned on lastLogin alone. The first flagged entry in
                // stored order wins.
                if (account.getUserType() == TYPE_ACCOUNT && (Utility.isNullOrEmpty(account.getUserName()) || Utility.isNullOrEmpty(account.getUserPassword()))) {
                    continue;
                }
                if (account.isLastLogin()) {
                    return account;
                }
            }
        }
        return null;
    }

    /**
     * 返回最后登陆的用户名和密码
     *
     * @return
     */
    public Member getLastLoginAccount() {
        //1.获取所有的用户
        List<Member> accounts = loadValidAccounts();
        //2.遍历所有的用户，返回出最后登陆的用户
        if (accounts != null && accounts.size() > 0) {
            // Only TYPE_ACCOUNT members with name and password are considered, so a guest or
            // third-party last login gives null here.
            for (Member account : accounts) {
                if (account.isLastLogin()) {
                    if (Utility.isNullOrEmpty(account.getUserName()) || Utility.isNullOrEmpty(account.getUserPassword())) {
                        continue;
                    }
                    return account;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first stored member whose name equals userName exactly, or null when there is no
     * match or nothing is stored.
     */
    public Member findMember(String userName) {
        List<Member> members = loadMembers();
        if (members == null || members.size() <= 0) {
            return null;
        }
        for (int i = 0; i < members.size(); i++) {
            Member member = members.get(i);
            if (member.getUserName().equals(userName)) {
                return member;
            }
        }
        return null;
    }

    private void saveMembersJson(String memberListJson) {
        // 数据存放到缓存中
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString(KEY_MEMBERS, memberListJson);
        // commit writes synchronously and blocks the calling thread until the value is stored.
        ed.commit();
    }

    public void clearLastLogin() {
        // Clears the flag on the last-login member, drops the stored entry with the same name,
        // appends the updated copy at the end, then persists. With no last-login member, nothing
        // is written.
        Member member = getLastLoginMember();
        if (member != null) {
            member.setLastLogin(false);
        } else {
            SDKLoggerUtil.getLogger().e("not last login user");
            return;
        }
        List<Member> members = loadMembers();
        if (members != null) {
            for (int i = 0; i < members.size(); i++) {
                Member savedMember = members.get(i);
                if (savedMember.getUserName().equals(member.getUserName())) {
                    members.remove(i);
                }
            }
            members.add(member);
            MemberModel memberModel = new MemberModel();
            memberModel.setMemberList(members);
            saveMembersJson(JSON.toJSONString(memberModel));
        } else {
            SDKLoggerUtil.getLogger().e("not user ");
        }

    }
}
