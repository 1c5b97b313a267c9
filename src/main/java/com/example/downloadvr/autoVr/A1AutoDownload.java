/*
 * Sends each panorama page address in the url array to a site-specific downloader, picked by a
 * host substring, running at most three at once on a fixed thread pool. Spaces are stripped from
 * each address, and it becomes the sole argument to that service's main. Addresses that match no
 * site are skipped silently, and main returns only after every task ends.
 */
package com.example.downloadvr.autoVr;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.json.JSONException;

@Slf4j
public class A1AutoDownload {
    static String[] url = {
            "",
            "https://vr.justeasy.cn/view/1op7f9x18061y351-1791801783.html",


    };

    public static void main(String[] args) throws JSONException, IOException, InterruptedException {

        // thread pool
        ExecutorService executorService = Executors.newFixedThreadPool(3);
        for (String s : url) {
            String s1 = s.replace(" ","");
            String[] strings = {s1};
            executorService.submit(
                    () -> {
                        try {
                            // The empty first entry matches none of these checks, so its task does
                            // nothing.
                            if (s1.contains(".justeasy.")) {
                                AJianEService.main(strings);
                            }
                            else if (s1.contains(".3d66.")) {
                                A3d66Service.main(strings);
                            }
                            else if (s1.contains(".720yun.")) {
                                A720yunService.main(strings);
                            }
                        } catch (Exception e) {
                            // An exception from a service only ends its own task; the other
                            // addresses still run.
                            e.printStackTrace();
                        }

                    }
            );
        }
        executorService.shutdown();
        // shutdown accepts no new tasks, and waiting with the maximum timeout blocks main until
        // every queued task has run.
        executorService.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
    }





}
