package cn.belrilia.modules.common;

import java.util.List;

/**
 * ai问答记录服务
 */
public interface IQaRecordService {

    /**
     * 为尚未生成或生成失败的问答记录生成答复，cidList 为空时不限 cid
     */
    void updateAnswerQaRecord(List<Long> cidList);
}
