package cn.belrilia.modules.common.model;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * ai问答记录
 */
@Data
@TableName("qa_record")
public class QaRecord {
    @TableId(type = IdType.AUTO)
    private Long id;

    private Long cid;

    private String businessId;

    private String type;

    private String questionContent;

    private String answerContent;

    private Boolean isValid;

    private LocalDateTime createTime;

    private LocalDateTime updateTime;
}
