/*
 * Answers questions through DashScope applications and is exported as a Dubbo service.
 * callWorkFlow makes one blocking Spring AI agent call, while callWorkFlowStream streams through
 * the DashScope SDK and joins the chunks. The two batch methods take a map of checkId to question;
 * one answers them one by one on the caller's thread, and the other fans them out on the shared
 * pool. Both pass each reply through extractAndCleanText and turn failures into answer text
 * instead of throwing.
 */
package cn.belrilia.ai.service.impl;

import cn.belrilia.modules.common.IBailianAiAgentService;
import cn.belrilia.util.common.StringUtils;

import com.alibaba.cloud.ai.dashscope.agent.DashScopeAgent;
import com.alibaba.cloud.ai.dashscope.agent.DashScopeAgentOptions;
import com.alibaba.dashscope.app.Application;
import com.alibaba.dashscope.app.ApplicationParam;
import com.alibaba.dashscope.app.ApplicationResult;
import com.alibaba.dashscope.exception.InputRequiredException;
import com.alibaba.dashscope.exception.NoApiKeyException;
import com.baomidou.mybatisplus.core.toolkit.CollectionUtils;
import com.xxl.job.core.context.XxlJobHelper;

import io.reactivex.Flowable;

import jakarta.annotation.Resource;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.dubbo.config.annotation.DubboService;
import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.ai.chat.prompt.Prompt;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

@Slf4j
@DubboService
public class IBailianAiAgentServiceImpl implements IBailianAiAgentService {
    /**
     * Target app for both batch methods; the appId parameters of callWorkFlow and
     * callWorkFlowStream shadow this field.
     */
    @Value("${bailian.dashscope.agent.app-id.jccb}")
    String appId;

    @Value("${bailian.dashscope.agent.api-key}")
    String apiKey;

    @Autowired
    private DashScopeAgent dashScopeAgent;

    /**
     * Pool from BailianAiConfig (10 core, 20 max, queue of 400) whose rejection handler blocks the
     * submitting thread instead of rejecting.
     */
    @Resource(name = "baiLianAiThreadPoolExecutor")
    private ExecutorService executor;

    public String callWorkFlow(String message, String appId) {
        Prompt prompt = new Prompt(message, DashScopeAgentOptions.builder().withAppId(appId).build());
        ChatResponse response = dashScopeAgent.call(prompt);
        return response.getResult().getOutput().getText();
    }

    public String callWorkFlowStream(String message, String appId) throws NoApiKeyException, InputRequiredException, InterruptedException {
        // With incremental output each streamed chunk carries only newly generated text, so
        // appending the chunks rebuilds the full reply.
        ApplicationParam param = ApplicationParam.builder()
                .apiKey(apiKey)
                .appId(appId)
                .prompt(message)
                .incrementalOutput(true)
                .build();
        Application application = new Application();
        Flowable<ApplicationResult> result = application.streamCall(param);
        StringBuffer stringBuffer = new StringBuffer("");
        // 拼接流式返回的增量文本
        result.blockingForEach(
                (ApplicationResult applicationResult) -> {
                    String text = applicationResult.getOutput().getText();
                    // Empty chunks and the literal string null are skipped; for example, chunks
                    // "安装", "null" and "风机" give "安装风机".
                    if (StringUtils.isNotEmpty(text) && !"null".equals(text)) {
                        stringBuffer.append(text);
                    }
                }
        );
        return stringBuffer.toString();
    }

    @Override
    public Map<String, String> callWorkFlowByJCCB(Map<String, String> checkIdAndQuestion) {
        // Null or empty input returns an immutable empty map and makes no AI calls.
        if (CollectionUtils.isEmpty(checkIdAndQuestion)) {
            return Collections.emptyMap();
        }
        XxlJobHelper.log("需要生成的数量:" + checkIdAndQuestion.size());
        final Map<String, String> checkIdAndAnswer = new HashMap<>();
        // Questions run strictly in sequence, so total time is the sum of all calls; each input
        // key gets exactly one entry in the result.
        checkIdAndQuestion.forEach((checkId, question) -> {
            long timeMillis = System.currentTimeMillis();
            String result;
            try {
                result = extractAndCleanText(callWorkFlowStream(question, appId));
                XxlJobHelper.log("检测超标ai问答耗时：" + ((System.currentTimeMillis() - timeMillis) / 1000) + "秒");
            } catch (Exception e) {
                // A failure is stored as an answer beginning with 生成ai智能问答异常, and
                // updateAnswerQaRecord in QaRecordServiceImpl selects answers with that prefix so
                // they are retried.
                result = "生成ai智能问答异常" + e.getMessage();
                XxlJobHelper.log("生成ai智能问答异常:" + e.getMessage() + "检测超标ai问答耗时：" + ((System.currentTimeMillis() - timeMillis) / 1000) + "秒");
            }
            checkIdAndAnswer.put(checkId, result);
        });
        return checkIdAndAnswer;
    }

    /**
     * Parallel variant on the shared pool.
     */
    public Map<String, String> callWorkFlowByJCCB2(Map<String, String> checkIdAndQuestion) {
        if (CollectionUtils.isEmpty(checkIdAndQuestion)) {
            return Collections.emptyMap();
        }
        long timeMillis = System.currentTimeMillis();
        Map<String, String> checkIdAndAnswer = new HashMap<>();
        try {
            List<CompletableFuture<AbstractMap.SimpleEntry<String, String>>> futures = checkIdAndQuestion.entrySet().stream()
                    .map(entry -> CompletableFuture.supplyAsync(() -> {
                        String checkId = entry.getKey();
                        String message = entry.getValue();
                        String result;
                        try {
                            result = extractAndCleanText(callWorkFlowStream(message, appId));
                        } catch (NoApiKeyException | InputRequiredException e) {
                            // Only these SDK errors get the exact prefix that the record service
                            // looks for; other failures get a different message below.
                            result = "生成ai智能问答异常";
                        } catch (Exception e) {
                            result = "处理过程发生未知异常: " + e.getMessage();
                        }
                        return new AbstractMap.SimpleEntry<>(checkId, result);
                    }, executor)).toList();

            // 等待所有任务完成
            CompletableFuture<Void> allFutures = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));

            try {
                // 设置最大等待时间，避免无限期等待
                allFutures.get(120, TimeUnit.MINUTES);
            } catch (TimeoutException e) {
                // 处理超时情况
                futures.forEach(future -> future.cancel(true));
                // Answers that had already finished are discarded as well, because the method
                // throws instead of collecting them.
                throw new RuntimeException("任务执行超时，已取消未完成任务", e);
            } catch (InterruptedException | ExecutionException e) {
                throw new RuntimeException("任务执行过程中发生异常", e);
            }

            // join does not wait here because allOf has completed. Blank answers are dropped, so
            // three questions with one empty reply return two entries.
            checkIdAndAnswer = futures.stream()
                    .map(CompletableFuture::join)
                    .filter(item -> item != null && StringUtils.isNotBlank(item.getValue()))
                    .collect(Collectors.toMap(
                            AbstractMap.SimpleEntry::getKey,
                            AbstractMap.SimpleEntry::getValue,
                            (v1, v2) -> v1 // 处理潜在的重复key
                    ));

            return checkIdAndAnswer;
        } finally {
            // Runs on success and failure alike; when an exception escapes, the result count logs
            // 0 because the map is still the empty one.
            log.error("检测超标ai问答耗时：" + (System.currentTimeMillis() - timeMillis) / 1000 + "秒"
                    + "，处理数量：" + checkIdAndQuestion.size() + "返回处理结果数量：" + checkIdAndAnswer.size());
        }
    }

    /**
     * Keeps the text from the first "A、工程控制措施建议" onward, then strips ** and <ref>…</ref>
     * citations, even across lines. For example, "前言A、工程控制措施建议**通风**<ref id=1>x</ref>" becomes
     * "A、工程控制措施建议通风".
     */
    public static String extractAndCleanText(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        // 定义提取起始点
        String startKeyword = "A、工程控制措施建议";
        int startIndex = text.indexOf(startKeyword);
        // Without the heading nothing is cleaned, so ** markers and citations stay in the returned
        // text.
        if (startIndex == -1) {
            // 没有找到关键字，直接返回
            return text;
        }
        // 截取从关键字开始的内容
        String extractedText = text.substring(startIndex);
        // 去除 **
        extractedText = extractedText.replaceAll("\\*\\*", "");
        Pattern pattern = Pattern.compile("<ref[^>]*>.*?</ref>", Pattern.DOTALL);
        Matcher matcher = pattern.matcher(extractedText);
        // 去除 <ref> 标签及其内容
        return matcher.replaceAll("");
    }
}
