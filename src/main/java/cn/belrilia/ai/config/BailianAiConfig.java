package cn.belrilia.ai.config;

import cn.hutool.core.thread.ThreadFactoryBuilder;

import com.alibaba.cloud.ai.dashscope.agent.DashScopeAgent;
import com.alibaba.cloud.ai.dashscope.api.DashScopeAgentApi;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Slf4j
@Configuration
public class BailianAiConfig {
    @Bean
    public DashScopeAgent agent(DashScopeAgentApi dashscopeAgentApi) {
        return new DashScopeAgent(dashscopeAgentApi);
    }

    /**
     * Up to 10 threads run tasks; extra tasks wait in a 400-slot queue, and only when that queue
     * is full does the pool grow toward 20 threads, with idle extras dropped after 5 minutes.
     */
    @Bean("baiLianAiThreadPoolExecutor")
    public ThreadPoolExecutor baiLianAiThreadPoolExecutor() {
        return new ThreadPoolExecutor(
                // 常驻线程数
                10,
                // 最大线程数
                20,
                // 空闲线程存活时间
                5,
                // 时间单位
                TimeUnit.MINUTES,
                // 队列
                new LinkedBlockingQueue<>(400),
                new ThreadFactoryBuilder()
                        .setNamePrefix("百炼ai线程-")
                        .setUncaughtExceptionHandler((thread, throwable) -> {
                            // Only fires for tasks started with execute(); tasks run through
                            // CompletableFuture catch their own exceptions, so failures there
                            // surface through the future instead.
                            log.error("线程：{}， 百炼ai任务发生异常，e:", thread, throwable);
                        })
                        .build(),
                // 队列满时阻塞等待放入队列
                (r, executor) -> {
                    // Instead of rejecting, the submitting thread blocks until a queue slot frees,
                    // which throttles callers. After shutdown, or on an interrupt while waiting
                    // (the interrupt flag is kept), the task is rejected so its caller fails at once.
                    if (!executor.isShutdown()) {
                        try {
                            executor.getQueue().put(r);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            throw new RejectedExecutionException("等待放入队列时被中断", e);
                        }
                    } else {
                        throw new RejectedExecutionException("百炼ai线程池已关闭");
                    }
                });
    }
}
