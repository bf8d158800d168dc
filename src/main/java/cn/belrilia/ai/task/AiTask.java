/*
 * Runs as a scheduled XXL-JOB task that stores assistant answers: it reads an optional JSON job
 * parameter, takes its comma-separated "cids" string, and hands the parsed long list to the QA
 * record service.
 */
package cn.belrilia.ai.task;

import cn.belrilia.modules.common.IQaRecordService;
import cn.belrilia.util.common.StringUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.xxl.job.core.context.XxlJobHelper;
import com.xxl.job.core.handler.annotation.XxlJob;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class AiTask {

    @Autowired
    private IQaRecordService qaRecordService;

    /**
     * 助手答复入库
     */
    @XxlJob("AiTask-jccb-updateAnswerQaRecord")
    public void updateAnswerQaRecord() {
        String jobParam = XxlJobHelper.getJobParam();
        // Stays null when the parameter is blank or lacks a non-blank "cids" value.
        String cids = null;
        if (StringUtils.isNotBlank(jobParam)) {
            JSONObject jsonObj = JSON.parseObject(jobParam);
            if (jsonObj != null && StringUtils.isNotBlank(jsonObj.getString("cids"))) {
                cids = jsonObj.getString("cids");
                // Records the chosen ids in the job's execution log.
                XxlJobHelper.log(cids);
            }
        }
        // Called even when cids is null.
        qaRecordService.updateAnswerQaRecord(StringUtils.parseToLongList(cids, ","));
    }
}
