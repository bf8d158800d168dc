/*
 * MyBatis-Plus mapper giving QaRecord the inherited BaseMapper CRUD queries, with none added.
 */
package cn.belrilia.ai.dao;

import cn.belrilia.modules.common.model.QaRecord;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface QaRecordMapper extends BaseMapper<QaRecord> {

}
