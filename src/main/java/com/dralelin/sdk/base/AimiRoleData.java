/*
 * A role snapshot kept as string entries in the inherited data map, with one public key constant
 * plus a getter and setter per property. Setting a key again replaces its value. Unset keys read
 * as null, except zs, which reads as "0" when empty. roleType selects what
 * TSGameSDKAdapter.submitData reports, and serverId and level must then hold decimal integers
 * because it parses them.
 */
package com.dralelin.sdk.base;

import com.dralelin.sdk.utils.AimiStringUtils;

public class AimiRoleData extends AimiDataBase{

    //角色数据类型
    public static final String RoleType = "roleType";
    /**
     * submitData sends "1" through gameRole and sends "2" and "3" through reFreshGameData as op 1
     * and op 2. Any other value, including a missing one, produces no report.
     */
    public String getRoleType() {
        return getDataMap().get(RoleType);
    }
    public void setRoleType(String roleType) {
        getDataMap().put(RoleType, roleType);
    }

    public static final String RoleCreateTime = "roleCreateTime";
    /**
     * Stored exactly as given. Nothing in this class checks its format, and submitData does not
     * send it.
     */
    public String getRoleCreateTime() {
        return getDataMap().get(RoleCreateTime);
    }

    public void setRoleCreateTime(String roleCreateTime) {
        getDataMap().put(RoleCreateTime, roleCreateTime);
    }

    public static final String Uid = "uid";
    public String getUid() {
        return getDataMap().get(Uid);
    }

    public void setUid(String uid) {
        getDataMap().put(Uid, uid);
    }

    public static final String Username = "username";
    /**
     * submitData does not send this username and uses the one from the channel login instead.
     */
    public String getUsername() {
        return getDataMap().get(Username);
    }

    public void setUsername(String username) {
        getDataMap().put(Username, username);
    }

    public static final String ChannelId = "channelId";
    public String getChannelId() {
        return getDataMap().get(ChannelId);
    }

    public void setChannelId(String channelId) {
        getDataMap().put(ChannelId, channelId);
    }
    public static final String ChannelName = "channelName";
    public String getChannelName() {
        return getDataMap().get(ChannelName);
    }

    public void setChannelName(String channelName) {
        getDataMap().put(ChannelName, channelName);
    }

    public static final String RoleId = "roleId";
    /**
     * Sent as role_id, with roleName sent as role_name, for every role type that submitData
     * handles.
     */
    public String getRoleId() {
        return getDataMap().get(RoleId);
    }

    public void setRoleId(String roleId) {
        getDataMap().put(RoleId, roleId);
    }
    public static final String RoleName = "roleName";
    public String getRoleName() {
        return getDataMap().get(RoleName);
    }

    public void setRoleName(String roleName) {
        getDataMap().put(RoleName, roleName);
    }

    public static final String ServerId = "serverId";
    /**
     * submitData parses this with Integer.valueOf, e.g. "101" becomes 101. A non-numeric id throws
     * there.
     */
    public String getServerId() {
        return getDataMap().get(ServerId);
    }

    public void setServerId(String serverId) {
        getDataMap().put(ServerId, serverId);
    }
    public static final String ServerName = "serverName";
    public String getServerName() {
        // Sent as servername for every role type that submitData handles.
        return getDataMap().get(ServerName);
    }

    public void setServerName(String serverName) {
        getDataMap().put(ServerName, serverName);
    }
    public static final String Level = "level";
    /**
     * Sent only for role types "2" and "3", parsed as an integer, e.g. "40" becomes 40. Type "1"
     * ignores it.
     */
    public String getLevel() {
        return getDataMap().get(Level);
    }

    public void setLevel(String level) {
        getDataMap().put(Level, level);
    }
    public static final String ZS = "zs";
    /**
     * Falls back to "0" whenever AimiStringUtils.isEmpty judges the stored value empty, so callers
     * get "0" instead of that empty value.
     */
    public String getZs() {
        if(AimiStringUtils.isEmpty(getDataMap().get(ZS))){
            return "0";
        }
        return getDataMap().get(ZS);
    }

    public void setZs(String zs) {
        getDataMap().put(ZS, zs);
    }
    public static final String VIP = "vip";
    public String getVip() {
        return getDataMap().get(VIP);
    }

    public void setVip(String vip) {
        getDataMap().put(VIP, vip);
    }
    public static final String Power = "power";
    public String getPower() {
        return getDataMap().get(Power);
    }

    public void setPower(String power) {
        getDataMap().put(Power, power);
    }
    public static final String Job = "job";
    public String getJob() {
        return getDataMap().get(Job);
    }

    public void setJob(String job) {
        getDataMap().put(Job, job);
    }

    public static final String Sex = "sex";
    public String getSex() {
        return getDataMap().get(Sex);
    }

    public void setSex(String sex) {
        getDataMap().put(Sex, sex);
    }

    public static final String Balance = "balance";
    public String getBalance() {
        return getDataMap().get(Balance);
    }

    public void setBalance(String balance) {
        getDataMap().put(Balance, balance);
    }


    public static final String PartyName = "partyName";
    public String getPartyName() {
        return getDataMap().get(PartyName);
    }

    public void setPartyName(String partyName) {
        getDataMap().put(PartyName, partyName);
    }

    //公会ID
    public static final String PartyId = "partyId";
    public String getPartyId() {
        return getDataMap().get(PartyId);
    }

    public void setPartyId(String partyId) {
        getDataMap().put(PartyId, partyId);
    }


    //职位ID
    public static final String JobID = "jobID";
    /**
     * The key is "jobID", which is distinct from the "job" key that getJob uses, so the two
     * properties never overwrite each other.
     */
    public String getJobID() {
        return getDataMap().get(JobID);
    }

    public void setJobID(String jobID) {
        getDataMap().put(JobID, jobID);
    }
    //好友列表
    public static final String FriendList = "friendList";
    public String getFriendList() {
        return getDataMap().get(FriendList);
    }

    /**
     * Stores the list as one string, exactly as given. No splitting or parsing happens here.
     */
    public void setFriendList(String frendList) {
        getDataMap().put(FriendList, frendList);
    }
    //公会成员ID
    public static final String PartyRoleId = "partyRoleId";
    public String getPartyRoleId() {
        return getDataMap().get(PartyRoleId);
    }

    public void setPartyRoleId(String partyRoleId) {
        getDataMap().put(PartyRoleId, partyRoleId);
    }

    //公会成员昵称
    public static final String PartyRoleName = "partyRoleName";
    public String getPartyRoleName() {
        return getDataMap().get(PartyRoleName);
    }

    public void setPartyRoleName(String partyRoleName) {
        getDataMap().put(PartyRoleName, partyRoleName);
    }
}
