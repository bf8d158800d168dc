package cn.belrilia.ai;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import cn.belrilia.ai.config.BailianAiConfig;
import cn.belrilia.ai.dao.QaRecordMapper;
import cn.belrilia.ai.service.impl.IBailianAiAgentServiceImpl;
import cn.belrilia.ai.service.impl.QaRecordServiceImpl;
import cn.belrilia.ai.task.AiTask;
import cn.belrilia.modules.common.IBailianAiAgentService;
import cn.belrilia.modules.common.IQaRecordService;
import cn.belrilia.modules.common.model.QaRecord;

import com.alibaba.dashscope.utils.Constants;
import com.xxl.job.core.context.XxlJobContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.util.ReflectionTestUtils;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.NONE, properties = {
        "spring.datasource.url=jdbc:h2:mem:qa;MODE=MySQL;DATABASE_TO_LOWER=TRUE",
        "spring.datasource.driver-class-name=org.h2.Driver",
        "spring.datasource.username=sa",
        "spring.datasource.password=",
        "xxljob.switch=off",
        "dubbo.protocol.port=-1",
        "dubbo.application.qos-enable=false"})
class BailianAiApplicationTests {
    private static final String START = "A、工程控制措施建议";

    private static Process stub;

    @Autowired
    private AiTask aiTask;

    @Autowired
    private IQaRecordService qaRecordService;

    @Autowired
    private QaRecordServiceImpl qaRecordServiceImpl;

    @Autowired
    private IBailianAiAgentService bailianAiAgentService;

    @Autowired
    private IBailianAiAgentServiceImpl agentServiceImpl;

    @Autowired
    private QaRecordMapper mapper;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /** Starts the DashScope stand-in from stubs/ on a free port and points both clients at it. */
    @DynamicPropertySource
    static void dashScope(DynamicPropertyRegistry registry) throws IOException {
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        stub = new ProcessBuilder(java, "stubs/DashScopeStub.java", "0").redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
        String base = "http://localhost:" + line.substring(line.lastIndexOf(' ') + 1);
        Constants.baseHttpApiUrl = base + "/api/v1";
        registry.add("spring.ai.dashscope.base-url", () -> base);
    }

    @AfterAll
    static void stopStub() {
        stub.destroy();
    }

    @BeforeEach
    void clean() {
        jdbcTemplate.update("DELETE FROM qa_record");
    }

    private QaRecord row(long cid, String type, String answer, boolean valid) {
        QaRecord record = new QaRecord();
        record.setCid(cid);
        record.setBusinessId("b" + System.nanoTime());
        record.setType(type);
        record.setQuestionContent("问题" + cid);
        record.setAnswerContent(answer);
        record.setIsValid(valid);
        mapper.insert(record);
        return record;
    }

    private String answerOf(QaRecord record) {
        return mapper.selectById(record.getId()).getAnswerContent();
    }

    private void runTask(String jobParam) {
        XxlJobContext.setXxlJobContext(new XxlJobContext(1, jobParam, null, 0, 1));
        aiTask.updateAnswerQaRecord();
    }

    @Test
    void taskAnswersPendingRowsOfTheGivenCidsOrOfAllWhenBlank() {
        QaRecord first = row(1, "09", null, true);
        QaRecord third = row(3, "09", null, true);
        QaRecord other = row(2, "09", null, true);

        runTask("{\"cids\":\"1,3\"}");
        assertThat(answerOf(first)).startsWith(START).contains("问题1").doesNotContain("**", "<ref");
        assertThat(answerOf(third)).startsWith(START).contains("问题3");
        assertThat(answerOf(other)).isNull();

        runTask("");
        assertThat(answerOf(other)).startsWith(START).contains("问题2");
    }

    @Test
    void updateAnswerQaRecordPicksOnlyUnansweredOrFailedValidType09Rows() {
        List<QaRecord> picked = List.of(row(1, "09", null, true), row(1, "09", "", true),
                row(1, "09", "生成ai智能问答异常{\"statusCode\":-1,\"code\":\"network error\"}", true));
        QaRecord answered = row(1, "09", "已答复", true);
        QaRecord invalid = row(1, "09", null, false);
        QaRecord otherType = row(1, "01", null, true);
        QaRecord twin = row(1, "09", null, true);
        QaRecord noQuestion = row(1, "09", null, true);
        jdbcTemplate.update("UPDATE qa_record SET business_id = ? WHERE id = ?", picked.get(0).getBusinessId(), twin.getId());
        jdbcTemplate.update("UPDATE qa_record SET question_content = NULL WHERE id = ?", noQuestion.getId());

        qaRecordService.updateAnswerQaRecord(new ArrayList<>());

        picked.forEach(record -> assertThat(answerOf(record)).startsWith(START));
        assertThat(answerOf(answered)).isEqualTo("已答复");
        assertThat(answerOf(invalid)).isNull();
        assertThat(answerOf(otherType)).isNull();
        assertThat(answerOf(twin)).startsWith(START);
        assertThat(answerOf(noQuestion)).startsWith("生成ai智能问答异常");
    }

    @Test
    void callWorkFlowByJCCBAnswersEachIdAndStoresFailuresWithThePrefix() {
        Map<String, String> answers = bailianAiAgentService.callWorkFlowByJCCB(Map.of("c1", "粉尘超标", "c2", "噪声超标", "c3", ""));

        assertThat(answers.get("c1")).startsWith(START).contains("粉尘超标").doesNotContain("**", "<ref");
        assertThat(answers.get("c2")).startsWith(START).contains("噪声超标");
        assertThat(answers.get("c3")).startsWith("生成ai智能问答异常").contains("InvalidParameter");
        assertThat(bailianAiAgentService.callWorkFlowByJCCB(Map.of())).isEmpty();
    }

    @Test
    void callWorkFlowByJCCB2RunsAgainOnTheSharedPool() {
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
            assertThat(agentServiceImpl.callWorkFlowByJCCB2(Map.of("c1", "粉尘超标", "c2", "噪声超标")))
                    .hasSize(2).allSatisfy((id, answer) -> assertThat(answer).startsWith(START));
            assertThat(agentServiceImpl.callWorkFlowByJCCB2(Map.of("c3", "高温作业")).get("c3")).contains("高温作业");

            Object shared = ReflectionTestUtils.getField(agentServiceImpl, "executor");
            ThreadPoolExecutor closed = new BailianAiConfig().baiLianAiThreadPoolExecutor();
            closed.shutdown();
            ReflectionTestUtils.setField(agentServiceImpl, "executor", closed);
            try {
                assertThatThrownBy(() -> agentServiceImpl.callWorkFlowByJCCB2(Map.of("c4", "粉尘超标")))
                        .isInstanceOf(RejectedExecutionException.class);
            } finally {
                ReflectionTestUtils.setField(agentServiceImpl, "executor", shared);
            }
        });
    }

    @Test
    void agentCallAndSdkStreamGiveTheWholeAnswer() throws Exception {
        String whole = agentServiceImpl.callWorkFlow("粉尘超标", "jccb");

        assertThat(whole).startsWith("**问题**：粉尘超标").contains(START, "<ref>[2]</ref>");
        assertThat(agentServiceImpl.callWorkFlowStream("粉尘超标", "jccb")).isEqualTo(whole);
    }

    @Test
    void extractAndCleanTextKeepsTheMeasuresWithoutMarkup() {
        assertThat(IBailianAiAgentServiceImpl.extractAndCleanText("前言**x**\n" + START + "\n1. **密闭**<ref>[1]\n</ref>；<ref a>[2]</ref>排风"))
                .isEqualTo(START + "\n1. 密闭；排风");
        assertThat(IBailianAiAgentServiceImpl.extractAndCleanText("无关键字**<ref>[1]</ref>")).isEqualTo("无关键字**<ref>[1]</ref>");
        assertThat(IBailianAiAgentServiceImpl.extractAndCleanText(null)).isEmpty();
    }

    @Test
    void recordQueriesAndInsert() {
        QaRecord record = row(5, "09", null, true);
        row(5, "01", null, true);
        row(5, "09", null, false);
        row(6, "09", null, true);

        assertThat(qaRecordServiceImpl.getByBusinessId(record.getBusinessId(), "09").getId()).isEqualTo(record.getId());
        assertThat(qaRecordServiceImpl.getByBusinessId(record.getBusinessId(), "01")).isNull();
        assertThat(qaRecordServiceImpl.listByType(List.of(5L), "09", null)).extracting(QaRecord::getId).containsExactly(record.getId());
        assertThat(qaRecordServiceImpl.listByType(List.of(), "09", null)).isEmpty();

        QaRecord added = new QaRecord();
        added.setCid(7L);
        added.setType("09");
        added.setIsValid(true);
        assertThat(qaRecordServiceImpl.insertList(new ArrayList<>(List.of(added)))).singleElement()
                .satisfies(item -> assertThat(mapper.selectById(item.getId()).getCreateTime()).isNotNull());
        assertThat(qaRecordServiceImpl.insertList(List.of())).isEmpty();
    }
}
