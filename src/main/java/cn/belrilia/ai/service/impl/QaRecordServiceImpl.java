/*
 * Dubbo service over MyBatis-Plus for QaRecord rows. It offers lookups by businessId or by cid and
 * type, and batch inserts that stamp timestamps. It also fills in missing answers:
 * updateAnswerQaRecord selects unanswered or failed type 09 records and sends their questions,
 * keyed by businessId, to callWorkFlowByJCCB. It then writes the answers back and saves them in
 * one transaction.
 */
package cn.belrilia.ai.service.impl;

import cn.belrilia.ai.dao.QaRecordMapper;
import cn.belrilia.modules.common.IBailianAiAgentService;
import cn.belrilia.modules.common.IQaRecordService;
import cn.belrilia.modules.common.model.QaRecord;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.StringUtils;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.dubbo.config.annotation.DubboService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

@DubboService
public class QaRecordServiceImpl extends ServiceImpl<QaRecordMapper, QaRecord> implements IQaRecordService {

    @Autowired
    IBailianAiAgentService bailianAiAgentService;

    public QaRecord getByBusinessId(String businessId,String type) {
        LambdaQueryWrapper<QaRecord> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(QaRecord::getBusinessId, businessId);
        queryWrapper.eq(QaRecord::getType, type);
        // selectOne expects at most one row per businessId and type; MyBatis-Plus throws when
        // several match and returns null when none do.
        return baseMapper.selectOne(queryWrapper);
    }

    public List<QaRecord> listByType(List<Long> cids, String type, List<String> existList) {
        // A null or empty cids list or a blank type returns an empty list, so this never queries
        // across all cids.
        if (CollectionUtils.isEmpty(cids) || StringUtils.isBlank(type)) {
            return Collections.emptyList();
        }
        LambdaQueryWrapper<QaRecord> queryWrapper = Wrappers.lambdaQuery();
        queryWrapper.eq(QaRecord::getType, type)
                .eq(QaRecord::getIsValid, true);
        if (CollectionUtils.isNotEmpty(cids)) {
            queryWrapper.in(QaRecord::getCid, cids);
        }
        if (CollectionUtils.isNotEmpty(existList)) {
            // Records whose businessId appears in existList are excluded.
            queryWrapper.notIn(QaRecord::getBusinessId, existList);
        }
        return baseMapper.selectList(queryWrapper);
    }

    @Transactional
    public List<QaRecord> insertList(List<QaRecord> record) {
        // Null or empty input saves nothing and returns an empty list; otherwise the same list is
        // returned after the batch save inside this transaction.
        if (CollectionUtils.isEmpty(record)) {
            return Collections.emptyList();
        }
        record.forEach(item -> {
            item.setCreateTime(LocalDateTime.now());
            item.setUpdateTime(LocalDateTime.now());
        });
        saveBatch(record);
        return record;
    }

    @Override
    @Transactional
    public void updateAnswerQaRecord(List<Long> cidList) {
        // 查询尚未生成或生成失败的问答记录
        LambdaQueryWrapper<QaRecord> queryWrapper = Wrappers.lambdaQuery();
        queryWrapper
                .eq(QaRecord::getType, "09")
                .and(w -> w.isNull(QaRecord::getAnswerContent)
                        .or().eq(QaRecord::getAnswerContent, "")
                        .or().likeRight(QaRecord::getAnswerContent, "生成ai智能问答异常"))
                .eq(QaRecord::getIsValid, true);
        if (CollectionUtils.isNotEmpty(cidList)) {
            queryWrapper.in(QaRecord::getCid, cidList);
        }
        // Takes the oldest updateTime first, at most 100 rows per run; rewritten records get a
        // fresh updateTime, so repeated failures move behind untouched ones.
        queryWrapper.orderByAsc(QaRecord::getUpdateTime);
        queryWrapper.last("limit 100");
        List<QaRecord> qaRecordList = baseMapper.selectList(queryWrapper);
        // Records sharing a businessId get the first one's answer; a null question is sent as ""
        // and comes back as a stored failure, so one bad record doesn't fail the whole batch.
        Map<String, String> checkIdAndQuestion = qaRecordList.stream()
                .filter(Objects::nonNull)
                .collect(Collectors.toMap(
                        QaRecord::getBusinessId,
                        qaRecord -> Objects.toString(qaRecord.getQuestionContent(), ""),
                        (v1, v2) -> v1));
        // The AI calls run one after another while the transaction is open, and the answers commit
        // together after the last call returns.
        Map<String, String> checkIdAndAnswer = bailianAiAgentService.callWorkFlowByJCCB(checkIdAndQuestion);
        qaRecordList.forEach(qaRecord -> {
            qaRecord.setAnswerContent(checkIdAndAnswer.get(qaRecord.getBusinessId()));
            qaRecord.setUpdateTime(LocalDateTime.now());
        });
        saveOrUpdateBatch(qaRecordList);
    }
}
