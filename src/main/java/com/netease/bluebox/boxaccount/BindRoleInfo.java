/*
 * Holds one game role, read from and written to JSON by Jackson, which skips unknown fields and
 * leaves null fields out of its output. getId joins roleId and sid into one key, and isSameRole
 * compares two roles by sid and role id. getRating turns the float rating into a whole-number
 * string for display.
 */
package com.netease.bluebox.boxaccount;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;

import unnamed.Identifiable;
import unnamed.CommonUtils;

/**
 * 玩家角色信息
 * <p>
 * 实现了 {@link Identifiable} 接口，以 roleId 与 sid 拼接作为 id。
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BindRoleInfo implements Identifiable {

    /**
     * sid
     */
    @JsonProperty("sid")
    public String sid;

    /**
     * 角色 id
     */
    @JsonProperty("role_id")
    public String roleId;

    /**
     * 角色昵称
     */
    @JsonProperty("role_name")
    public String roleName;

    /**
     * 用户游戏等级
     * <p>
     * 展示时四舍五入取整
     */
    @JsonProperty("rating")
    public float rating;

    @Override
    public Object getId() {
        // Plain string concatenation with no separator: a null part appears as the text "null".
        return roleId + sid;
    }

    public static boolean isSameRole(BindRoleInfo a, BindRoleInfo b) {
        // Two nulls count as the same role. With only one null, that side's sid and role id are
        // taken as null and compared with the other's through CommonUtils.isEqual.
        if (a == null && b == null) {
            return true;
        }
        String roleIdA = a == null ? null : a.roleId;
        String roleIdB = b == null ? null : b.roleId;
        return CommonUtils.isEqual(a == null ? null : a.sid, b == null ? null : b.sid)
                && CommonUtils.isEqual(roleIdA, roleIdB);
    }

    /**
     * Marked ignored so Jackson does not take this String getter for the rating property; the
     * annotated float field carries it instead.
     */
    @JsonIgnore
    public String getRating() {
        return roundRating(this.rating);
    }

    //保留一位小数后把float转String
    @JsonIgnore
    private String getBrifeString(float value) {
        return String.valueOf(getBrifeFloat(value));
    }

    //保留一位小数，四舍五入
    @JsonIgnore
    private float getBrifeFloat(float value) {
        BigDecimal brifeDecimal = new BigDecimal(value);
        return brifeDecimal.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
    }

    private String roundRating(float ratingFloat) {
        // Adds 0.5, then the int cast truncates, so 3.5 gives "4" and 3.4 gives "3".
        return String.valueOf((int) (ratingFloat + 0.5));
    }
}
