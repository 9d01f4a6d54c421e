/*
 * Mutable holder for the character and game server of a call; BaseManager copies all five fields
 * into event bodies and the id, name and server id into page URLs.
 */
package com.mitetor.Bean;

/**
 * The game character that a call is made for, and the game server it belongs to.
 */
public class ULURole {
    private String roleId;
    private String roleName;
    private String serverId;
    private String serverName;
    /**
     * An int with a default of 0 when never set; it is sent only with events.
     */
    private int vipLevel;

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public int getVipLevel() {
        return vipLevel;
    }

    public void setVipLevel(int vipLevel) {
        this.vipLevel = vipLevel;
    }
}
