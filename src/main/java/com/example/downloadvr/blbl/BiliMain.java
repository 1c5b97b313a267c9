/*
 * Crawls the comments of one fixed video, exports them to Excel using the crawler's UP ID and
 * title as file-name parts, then prints a short console preview. Any exception is caught and its
 * stack trace printed.
 */
package com.example.downloadvr.blbl;

import java.util.List;

public class BiliMain {
	 private static final String VIDEO_URL = "https://www.bilibili.com/video/BV1RdkFBAEtL/?spm_id_from=333.337.search-card.all.click&vd_source=VD_SOURCE_PLACEHOLDER";
	    /**
	     * Relative path, resolved against the working directory.
	     */
	    private static final String OUTPUT_DIR = "./bili_comments";
	    public static void main(String[] args) {
	        try {
	            BiliCommentCrawler crawler = new BiliCommentCrawler(VIDEO_URL);
	            List<BiliComment> comments = crawler.crawl();

	            // 导出 Excel，文件名自动生成：{yyyyMMdd}_{upId}_{videoTitle}.xlsx
	            BiliExcelExporter.exportToExcel(
	                    comments, OUTPUT_DIR,
	                    crawler.getVideoUpId(), crawler.getVideoTitle()
	            );

	            System.out.println("\n===== 前10条评论预览 =====");
	            // Prints at most the first ten comments in the crawler's order.
	            for (int i = 0; i < Math.min(10, comments.size()); i++) {
	                BiliComment c = comments.get(i);
	                // Uses the same rule as the exporter: a non-empty parent ID marks a reply.
	                String type = (c.getParentCommentId() != null && !c.getParentCommentId().isEmpty())
	                        ? "子" : "主";
	                // Newlines in the text are replaced so each comment stays on one console line.
	                System.out.printf("[%s][%s] %s：%s （👍%d）%n",
	                        type, c.getCommentTimeStr(), c.getUserName(),
	                        c.getCommentContent().replace("\n", " "),
	                        c.getLikeCount());
	            }
	            System.out.println("共 " + comments.size() + " 条");

	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }
}
