/*
 * Exports four comments through BiliExcelExporter into a temporary folder, then reads the one
 * workbook back with Apache POI to check its file name, its three sheet names and chosen cells of
 * each sheet. Comments 1 and 2 are top-level: one has a null parent and the other an empty one.
 * Comments 3 and 4 both reply to comment 1, so every expected cell can be traced to these four
 * rows.
 */
package com.example.downloadvr.blbl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalToolsTest {
    @TempDir Path dir;

    private static BiliComment comment(String id, String parent, String user, String text, long time, int likes) {
        BiliComment comment = new BiliComment(id, parent, "BV1", "1", "u" + id, user, null, text, time, null, likes);
        comment.formatCommentTime();
        return comment;
    }

    /**
     * Cell.toString gives numeric cells in double form, which is why counts are expected as "2.0".
     */
    private static String text(Sheet sheet, int row, int column) {
        return sheet.getRow(row).getCell(column).toString();
    }

    @Test
    void exporterWritesMainSubAndStatisticsSheets() throws Exception {
        BiliExcelExporter.exportToExcel(List.of(
                comment("1", null, "甲", "第一条", 1_700_000_000L, 5),
                comment("2", "", "乙", "第二条", 1_700_000_100L, 9),
                comment("3", "1", "丙", "回复一", 1_700_000_200L, 2),
                comment("4", "1", "丁", "回复二", 1_700_000_300L, 7)), dir.resolve("out").toString(), "42", "测试/视频（1）");
        File[] written = dir.resolve("out").toFile().listFiles();
        assertEquals(1, written.length);
        // The first eight characters of the name are skipped. In the rest, the slash and both
        // full-width parentheses of the title each become an underscore.
        assertEquals("_42_测试_视频_1_.xlsx", written[0].getName().substring(8));
        try (XSSFWorkbook workbook = new XSSFWorkbook(written[0])) {
            Sheet main = workbook.getSheetAt(0), sub = workbook.getSheetAt(1), stats = workbook.getSheetAt(2);
            assertEquals("主评论 子评论 数据统计", main.getSheetName() + " " + sub.getSheetName() + " " + stats.getSheetName());
            assertEquals("甲 2.0 ① 丙：回复一\n② 丁：回复二", text(main, 1, 1) + " " + text(main, 1, 5) + " " + text(main, 1, 6));
            // An empty parent string counts as top-level just like null, and this comment has no
            // replies.
            assertEquals("乙 0.0", text(main, 2, 1) + " " + text(main, 2, 5));
            assertEquals("甲 第一条 丁 回复二", text(sub, 2, 1) + " " + text(sub, 2, 2) + " " + text(sub, 2, 3) + " " + text(sub, 2, 4));
            assertEquals("4 2 2", text(stats, 2, 1) + " " + text(stats, 3, 1) + " " + text(stats, 4, 1));
            // 7.0 matches the mean likes of the two main comments, (5 + 9) / 2. 9 with 乙 matches
            // the most-liked main comment, and 7 with 丁 the most-liked reply.
            assertEquals("7.0 1 9 乙 7 丁", text(stats, 7, 1) + " " + text(stats, 8, 1) + " " + text(stats, 9, 1) + " " + text(stats, 10, 1) + " " + text(stats, 12, 1) + " " + text(stats, 13, 1));
        }
    }
}
