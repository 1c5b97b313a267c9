/*
 * Command-line entry point. Without "--download" as the second argument it prints the preview plan
 * for the link as JSON. With it, positional arguments fill Options (output directory, scene limit,
 * width), a job is started, and its status is polled until it ends. It then prints the job as JSON
 * and throws with job.error unless the job completed.
 */
package com.example.downloadvr.autoVr.link;

import com.alibaba.fastjson2.JSON;

public final class LinkDownloadCli {
    public static void main(String[] args) throws Exception {
        if (args.length == 0) throw new IllegalArgumentException("参数：作品链接 [--download] [输出目录] [场景上限] [宽度]");
        LinkDownloadService service = new LinkDownloadService();
        try {
            if (args.length < 2 || !"--download".equals(args[1])) {
                System.out.println(JSON.toJSONString(service.preview(args[0])));
                return;
            }
            LinkDownloadService.Options options = new LinkDownloadService.Options();
            options.url = args[0];
            if (args.length > 2) options.outputDirectory = args[2];
            if (args.length > 3) options.maxScenes = Integer.parseInt(args[3]);
            if (args.length > 4) options.width = Integer.parseInt(args[4]);
            LinkDownloadService.Job job = service.start(options);
            while (!job.status.equals("COMPLETED") && !job.status.equals("FAILED") && !job.status.equals("CANCELLED")) Thread.sleep(200L);
            System.out.println(JSON.toJSONString(job));
            if (!job.status.equals("COMPLETED")) throw new IllegalStateException(job.error);
        } finally { service.close(); }
    }
}
