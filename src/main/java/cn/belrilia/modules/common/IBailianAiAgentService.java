package cn.belrilia.modules.common;

import java.util.Map;

/**
 * 百炼ai智能体服务
 */
public interface IBailianAiAgentService {

    /**
     * 按检测id生成工程控制措施建议，返回检测id与答复
     */
    Map<String, String> callWorkFlowByJCCB(Map<String, String> checkIdAndQuestion);
}
