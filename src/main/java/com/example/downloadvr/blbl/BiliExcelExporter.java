/*
 * Turns a flat list of crawled comments into a three-sheet .xlsx workbook and writes it under a
 * unique name in the output directory. exportToExcel splits the comments into top-level ones (no
 * parent ID) and replies, and indexes them by ID and by parent ID. It then hands these lists and
 * maps to one builder per sheet. Each builder writes a styled header row and one row per comment
 * or statistic through the shared cell/numCell helpers and the style factories. Every style
 * belongs to the workbook passed in, so all builders run before the workbook is written.
 */
package com.example.downloadvr.blbl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 将评论数据导出为 Excel（POI XSSF / .xlsx）。
 *
 * Sheet 结构
 *   ① 主评论   — 主评论及其子评论预览
 *   ② 子评论   — 全量子评论
 *   ③ 数据统计 — 时间跨度、点赞最高等汇总
 *
 * 文件命名
 *   {yyyyMMdd}_{UP主ID}_{标题}.xlsx
 */
public class BiliExcelExporter {

    /**
     * Only used for the date prefix of the output file name, taken from the current time when the
     * name is built.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd");

    /**
     * Six-digit hex RGB strings; hex() turns each into three bytes for XSSFColor, so every value
     * here must have exactly six hex digits.
     */
    private static final String HDR_BG  = "2F5496";
    private static final String HDR_FG  = "FFFFFF";
    private static final String MAIN_BG = "DCE6F1";
    private static final String SUB_BG  = "EBF1DE";
    private static final String STAT_BG = "FCE4D6";

    /**
     * The caller passes the full crawl result with replies mixed in; upId and videoTitle only
     * shape the file name, and an IOException from creating or writing the file propagates to the
     * caller.
     */
    public static void exportToExcel(List<BiliComment> allComments,
                                     String outputDir,
                                     String upId,
                                     String videoTitle) throws IOException {
        // A null or empty list returns early, so no directory and no file are created.
        if (allComments == null || allComments.isEmpty()) {
            System.out.println("[exportToExcel] 无评论数据，跳过");
            return;
        }

        // A comment counts as top-level when its parent ID is null or empty, and the next filter
        // is the exact complement, so every comment lands in exactly one of the two lists.
        List<BiliComment> main = allComments.stream()
                .filter(c -> c.getParentCommentId() == null || c.getParentCommentId().isEmpty())
                .collect(Collectors.toList());

        List<BiliComment> sub = allComments.stream()
                .filter(c -> c.getParentCommentId() != null && !c.getParentCommentId().isEmpty())
                .collect(Collectors.toList());

        // id → 评论
        Map<String, BiliComment> idMap = allComments.stream()
                .collect(Collectors.toMap(BiliComment::getCommentId, c -> c, (a, b) -> a));

        // parentCommentId → children
        Map<String, List<BiliComment>> childrenMap = sub.stream()
                .collect(Collectors.groupingBy(BiliComment::getParentCommentId));

        // The sheets are created in this order, which is also their tab order; try-with-resources
        // closes the workbook after writing, or if building or writing throws.
        try (XSSFWorkbook wb = new XSSFWorkbook()) {

            buildMainSheet(wb, main, childrenMap);
            // idMap holds every comment, not only top-level ones, and for a duplicate ID keeps the
            // first one seen; the reply sheet uses it to look up each reply's parent.
            buildSubSheet(wb, sub, idMap);
            buildStatSheet(wb, allComments, main, sub);

            // 确保输出目录存在
            new File(outputDir).mkdirs();

            // 生成不重名路径：yyyyMMdd_UPID_标题.xlsx，若已存在则追加 (1)(2)...
            String path = resolveFilePath(outputDir, upId, videoTitle, ".xlsx");
            // If the output directory could not be created, opening the stream throws here and the
            // IOException leaves the method.
            try (FileOutputStream fos = new FileOutputStream(path)) {
                wb.write(fos);
            }

            System.out.println("✓ Excel已导出: " + path);
        }
    }

    /** 生成文件名主体：yyyyMMdd_UPID_标题 */
    private static String buildBaseName(String upId, String title) {
        // Each replacement feeds the next: listed ASCII and full-width punctuation and brackets
        // become underscores, whitespace runs become one underscore, then underscore runs
        // collapse; "A / B" becomes "A _ B", then "A___B", then "A_B". A null title yields an
        // empty part, so the name ends in "_".
        String date     = DATE_FORMAT.format(new Date());
        String safeTitle = (title == null ? "" : title)
                .replaceAll("[\\\\/:*?\"<>|（）【】《》、，。！？；：～｀＠＃＄％＾＆＊']", "_")
                .replaceAll("[()\\[\\]]", "_")
                .replaceAll("\\s+", "_")
                .replaceAll("_{2,}", "_")
                .trim();
        // The 40-character cut applies to the already cleaned title.
        if (safeTitle.length() > 40) safeTitle = safeTitle.substring(0, 40);
        // A null or empty upId is written as "unknown".
        String safeUpId  = (upId != null && !upId.isEmpty()) ? upId : "unknown";
        return date + "_" + safeUpId + "_" + safeTitle;
    }

    /** 若目标路径已存在，追加 (1)(2)... 直到找到空闲路径 */
    private static String resolveFilePath(String dir, String upId, String title, String ext) {
        // If "name.xlsx" exists, the loop tries "name(1).xlsx", "name(2).xlsx" and so on,
        // returning the first path not found on disk.
        String base = dir + File.separator + buildBaseName(upId, title);
        File   f    = new File(base + ext);
        if (!f.exists()) return f.getPath();
        int i = 1;
        while (true) {
            File candidate = new File(base + "(" + i + ")" + ext);
            if (!candidate.exists()) return candidate.getPath();
            i++;
        }
    }

    // ─── 主评论 Sheet ─────────────────────────────────────────────────────────

    private static void buildMainSheet(XSSFWorkbook wb,
                                        List<BiliComment> main,
                                        Map<String, List<BiliComment>> childrenMap) {
        XSSFSheet sheet = wb.createSheet("主评论");

        // Widths are in characters; setColumnWidth takes units of 1/256 of a character, hence the
        // factor 256. The nine widths line up with the nine headers.
        int[] widths = { 6, 20, 52, 20, 8, 8, 52, 22, 18 };
        for (int i = 0; i < widths.length; i++) sheet.setColumnWidth(i, widths[i] * 256);

        String[] hdrs = {"序号", "用户名", "评论内容", "评论时间", "点赞数", "子评论数", "子评论预览（前3条）", "评论ID", "用户ID"};

        // These styles are created once and shared by every data row of this sheet.
        CellStyle hs = hdrStyle(wb);
        CellStyle ms = dataStyle(wb, MAIN_BG, false);
        CellStyle ws = wrapStyle(wb, MAIN_BG);
        CellStyle cs = centerStyle(wb, MAIN_BG);

        XSSFRow hr = sheet.createRow(0);
        hr.setHeightInPoints(22);
        for (int i = 0; i < hdrs.length; i++) cell(hr, i, hdrs[i], hs);

        // Freezing at row 1 keeps the header visible while scrolling; the autofilter covers the
        // header cells of all nine columns.
        sheet.createFreezePane(0, 1);
        sheet.setAutoFilter(new CellRangeAddress(0, 0, 0, hdrs.length - 1));

        // Data rows start under the header, so the comment at index 0 goes to row 1 with sequence
        // number 1.
        for (int i = 0; i < main.size(); i++) {
            BiliComment c = main.get(i);
            // Children are the replies whose parent ID equals this comment's ID; a comment without
            // replies gets an empty list, giving count 0 and a blank preview.
            List<BiliComment> children = childrenMap.getOrDefault(c.getCommentId(), Collections.emptyList());

            XSSFRow row = sheet.createRow(i + 1);
            row.setHeightInPoints(54);
            cell(row, 0, String.valueOf(i + 1), cs);
            cell(row, 1, c.getUserName(), ms);
            cell(row, 2, c.getCommentContent(), ws);
            // Builds a new centered style for each row, with the same fill and alignment as cs.
            cell(row, 3, c.getCommentTimeStr(), centerStyle(wb, MAIN_BG));
            // Like counts and reply counts are written as numbers so sorting and filtering treat
            // them numerically.
            numCell(row, 4, c.getLikeCount(), cs);
            numCell(row, 5, children.size(), cs);
            cell(row, 6, buildPreview(children), ws);
            cell(row, 7, c.getCommentId(), ms);
            cell(row, 8, c.getUserId(), ms);
        }
    }

    // ─── 子评论 Sheet ─────────────────────────────────────────────────────────

    private static void buildSubSheet(XSSFWorkbook wb,
                                       List<BiliComment> sub,
                                       Map<String, BiliComment> idMap) {
        XSSFSheet sheet = wb.createSheet("子评论");

        int[] widths = { 6, 20, 36, 20, 48, 20, 8, 22, 22 };
        for (int i = 0; i < widths.length; i++) sheet.setColumnWidth(i, widths[i] * 256);

        // Nine headers, matching the nine widths above.
        String[] hdrs = {
            "序号", "所属主评论用户", "所属主评论内容",
            "评论用户名", "子评论内容", "评论时间", "点赞数", "子评论ID", "父评论ID"
        };

        CellStyle hs = hdrStyle(wb);
        CellStyle ss = dataStyle(wb, SUB_BG, false);
        CellStyle ws = wrapStyle(wb, SUB_BG);
        CellStyle cs = centerStyle(wb, SUB_BG);

        XSSFRow hr = sheet.createRow(0);
        hr.setHeightInPoints(22);
        for (int i = 0; i < hdrs.length; i++) cell(hr, i, hdrs[i], hs);

        sheet.createFreezePane(0, 1);
        sheet.setAutoFilter(new CellRangeAddress(0, 0, 0, hdrs.length - 1));

        for (int i = 0; i < sub.size(); i++) {
            BiliComment c      = sub.get(i);
            // The parent is looked up among all crawled comments; when its ID is not in the list,
            // the parent user and content columns stay blank.
            BiliComment parent = idMap.get(c.getParentCommentId());

            XSSFRow row = sheet.createRow(i + 1);
            row.setHeightInPoints(54);
            cell(row, 0, String.valueOf(i + 1), cs);
            cell(row, 1, parent != null ? parent.getUserName()       : "", ss);
            // Only the first 40 characters of the parent's text are shown, followed by "…" when
            // cut.
            cell(row, 2, parent != null ? trunc(parent.getCommentContent(), 40) : "", ws);
            cell(row, 3, c.getUserName(), ss);
            cell(row, 4, c.getCommentContent(), ws);
            cell(row, 5, c.getCommentTimeStr(), centerStyle(wb, SUB_BG));
            numCell(row, 6, c.getLikeCount(), cs);
            cell(row, 7, c.getCommentId(), ss);
            cell(row, 8, c.getParentCommentId(), ss);
        }
    }

    // ─── 数据统计 Sheet ───────────────────────────────────────────────────────

    private static void buildStatSheet(XSSFWorkbook wb,
                                        List<BiliComment> all,
                                        List<BiliComment> main,
                                        List<BiliComment> sub) {
        XSSFSheet sheet = wb.createSheet("数据统计");
        // 7168 is 28×256 and 12800 is 50×256, so the columns are 28 and 50 characters wide.
        sheet.setColumnWidth(0, 7168);
        sheet.setColumnWidth(1, 12800);

        CellStyle hs = hdrStyle(wb);
        CellStyle ls = dataStyle(wb, STAT_BG, true);
        CellStyle vs = dataStyle(wb, "FFFFFF", false);

        // Row 0 holds the title merged across columns 0 and 1, row 1 the column labels, and the
        // statistics start at row 2.
        XSSFRow titleRow = sheet.createRow(0);
        titleRow.setHeightInPoints(26);
        XSSFCell tc = titleRow.createCell(0);
        tc.setCellValue("B站评论数据统计");
        tc.setCellStyle(hs);
        sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, 1));

        XSSFRow subHdr = sheet.createRow(1);
        subHdr.setHeightInPoints(20);
        cell(subHdr, 0, "统计项目", hs);
        cell(subHdr, 1, "数值 / 说明", hs);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Comment times are multiplied by 1000 below, so they are treated as seconds; with an
        // empty list both stay absent and print as "-".
        OptionalLong minT = all.stream().mapToLong(BiliComment::getCommentTime).min();
        OptionalLong maxT = all.stream().mapToLong(BiliComment::getCommentTime).max();

        // Stream.max keeps the earlier comment in list order on a tie; with no comments of that
        // kind the three related rows show "-".
        Optional<BiliComment> topMain = main.stream().max(Comparator.comparingInt(BiliComment::getLikeCount));
        Optional<BiliComment> topSub  = sub.stream() .max(Comparator.comparingInt(BiliComment::getLikeCount));

        // Averages top-level comments only; likes 3 and 4 give 3.5, shown as "3.5", and no
        // top-level comments give "0.0".
        double avgLike      = main.isEmpty() ? 0 : main.stream().mapToInt(BiliComment::getLikeCount).average().orElse(0);
        // For each top-level comment this scans every reply, counting those with at least one
        // direct reply, so the work grows with both list sizes.
        long   withChildren = main.stream()
                .filter(c -> sub.stream().anyMatch(s -> s.getParentCommentId().equals(c.getCommentId())))
                .count();

        // Each entry is a label/value pair already converted to text; entry i is written to sheet
        // row i+2.
        Object[][] rows = {
            { "总评论数（含子评论）",      String.valueOf(all.size()) },
            { "主评论数",                  String.valueOf(main.size()) },
            { "子评论数",                  String.valueOf(sub.size()) },
            { "最早评论时间",              minT.isPresent() ? sdf.format(new Date(minT.getAsLong() * 1000)) : "-" },
            { "最晚评论时间",              maxT.isPresent() ? sdf.format(new Date(maxT.getAsLong() * 1000)) : "-" },
            { "主评论平均点赞",            String.format("%.1f", avgLike) },
            { "有子评论的主评论数",         String.valueOf(withChildren) },
            { "主评论最高点赞数",          topMain.map(c -> String.valueOf(c.getLikeCount())).orElse("-") },
            { "主评论最高赞·用户",         topMain.map(BiliComment::getUserName).orElse("-") },
            { "主评论最高赞·内容",         topMain.map(c -> trunc(c.getCommentContent(), 60)).orElse("-") },
            { "子评论最高点赞数",          topSub.map(c -> String.valueOf(c.getLikeCount())).orElse("-") },
            { "子评论最高赞·用户",         topSub.map(BiliComment::getUserName).orElse("-") },
            { "子评论最高赞·内容",         topSub.map(c -> trunc(c.getCommentContent(), 60)).orElse("-") },
        };

        for (int i = 0; i < rows.length; i++) {
            XSSFRow row = sheet.createRow(i + 2);
            row.setHeightInPoints(22);
            cell(row, 0, rows[i][0].toString(), ls);
            cell(row, 1, rows[i][1].toString(), vs);
        }
    }

    // ─── 样式工厂 ─────────────────────────────────────────────────────────────

    private static XSSFCellStyle hdrStyle(XSSFWorkbook wb) {
        // Header cells get a solid fill, centering in both directions, thin borders and a bold
        // 11-point Arial font in HDR_FG.
        XSSFCellStyle s = wb.createCellStyle();
        s.setFillForegroundColor(new XSSFColor(hex(HDR_BG), null));
        s.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        s.setAlignment(HorizontalAlignment.CENTER);
        s.setVerticalAlignment(VerticalAlignment.CENTER);
        border(s);
        XSSFFont f = wb.createFont();
        f.setBold(true); f.setColor(new XSSFColor(hex(HDR_FG), null));
        f.setFontName("Arial"); f.setFontHeightInPoints((short) 11);
        s.setFont(f);
        return s;
    }

    /**
     * Base style for all data cells; wrapStyle and centerStyle start from it, so changes here also
     * reach them.
     */
    private static XSSFCellStyle dataStyle(XSSFWorkbook wb, String bg, boolean bold) {
        XSSFCellStyle s = wb.createCellStyle();
        s.setFillForegroundColor(new XSSFColor(hex(bg), null));
        s.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        s.setVerticalAlignment(VerticalAlignment.CENTER);
        border(s);
        XSSFFont f = wb.createFont();
        f.setBold(bold); f.setFontName("Arial"); f.setFontHeightInPoints((short) 10);
        s.setFont(f);
        return s;
    }

    /**
     * Wrapping with top alignment lets long text fill the 54-point-high rows from the top.
     */
    private static XSSFCellStyle wrapStyle(XSSFWorkbook wb, String bg) {
        XSSFCellStyle s = dataStyle(wb, bg, false);
        s.setWrapText(true);
        s.setVerticalAlignment(VerticalAlignment.TOP);
        return s;
    }

    private static XSSFCellStyle centerStyle(XSSFWorkbook wb, String bg) {
        XSSFCellStyle s = dataStyle(wb, bg, false);
        s.setAlignment(HorizontalAlignment.CENTER);
        return s;
    }

    private static void border(XSSFCellStyle s) {
        s.setBorderTop(BorderStyle.THIN);    s.setBorderBottom(BorderStyle.THIN);
        s.setBorderLeft(BorderStyle.THIN);   s.setBorderRight(BorderStyle.THIN);
    }

    // ─── 工具 ─────────────────────────────────────────────────────────────────

    private static void cell(Row row, int col, String val, CellStyle style) {
        // A null value is written as an empty string.
        Cell c = row.createCell(col);
        c.setCellValue(val == null ? "" : val);
        c.setCellStyle(style);
    }

    /**
     * The long is stored as an Excel numeric cell.
     */
    private static void numCell(Row row, int col, long val, CellStyle style) {
        Cell c = row.createCell(col);
        c.setCellValue(val);
        c.setCellStyle(style);
    }

    /** 子评论预览：最多取前3条，每条一行，超出显示省略计数 */
    private static String buildPreview(List<BiliComment> children) {
        // With five children this gives lines for ①, ② and ③, each "user：text" cut to 28
        // characters, then "… 共 5 条"; three or fewer children get no count line.
        if (children == null || children.isEmpty()) return "";
        String[] icons = { "①", "②", "③" };
        StringBuilder sb = new StringBuilder();
        // Capping at 3 keeps the index within the three icons.
        int limit = Math.min(3, children.size());
        for (int i = 0; i < limit; i++) {
            // The newlines show as line breaks because column 6 uses the wrapping style.
            if (i > 0) sb.append('\n');
            BiliComment c = children.get(i);
            sb.append(icons[i]).append(' ').append(c.getUserName())
              .append('：').append(trunc(c.getCommentContent(), 28));
        }
        if (children.size() > 3) {
            sb.append("\n… 共 ").append(children.size()).append(" 条");
        }
        return sb.toString();
    }

    /**
     * A 30-character string with n = 28 returns its first 28 characters plus "…"; null returns "".
     */
    private static String trunc(String s, int n) {
        if (s == null) return "";
        return s.length() > n ? s.substring(0, n) + "…" : s;
    }

    /**
     * Parses characters 0–2, 2–4 and 4–6 as base-16 pairs; the byte cast keeps the low eight bits,
     * so values above 127 come out negative with the same bit pattern.
     */
    private static byte[] hex(String h) {
        return new byte[]{
            (byte) Integer.parseInt(h.substring(0, 2), 16),
            (byte) Integer.parseInt(h.substring(2, 4), 16),
            (byte) Integer.parseInt(h.substring(4, 6), 16)
        };
    }
}
