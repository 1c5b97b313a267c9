/*
 * Holds one comment record with Lombok-generated accessors, equality and toString; commentTimeStr
 * stays null until formatCommentTime derives it from the seconds in commentTime. Equality covers
 * every field, so formatting changes equals and hashCode.
 */
package com.example.downloadvr.blbl;

import java.text.SimpleDateFormat;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@NoArgsConstructor
@AllArgsConstructor
@ToString
@EqualsAndHashCode

/**
 * 视频评论实体
 */
public class BiliComment {
    // 评论id
    private String commentId;
    // 父评论id
    private String parentCommentId;
    // 视频BV号
    private String videoBV;
    // 视频oid
    private String videoOid;
    // 用户id
    private String userId;
    // 用户名
    private String userName;
    // 用户头像
    private String userAvatar;
    // 评论内容
    private String commentContent;
    // 评论发布时间（原始时间戳，秒）
    private long commentTime;
    // 格式化后的时间
    private String commentTimeStr;
    // 点赞数
    private int likeCount;

    /**
     * 格式化评论时间
     */
    public void formatCommentTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Seconds become milliseconds in long arithmetic (90 gives 90000 ms), rendered in the JVM
        // default time zone.
        this.commentTimeStr = sdf.format(new Date(this.commentTime * 1000));
    }
}
