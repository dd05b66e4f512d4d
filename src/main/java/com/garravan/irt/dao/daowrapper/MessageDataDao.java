package com.garravan.irt.dao.daowrapper;

import java.util.List;

import com.garravan.irt.common.model.MessageData;
import com.garravan.irt.dao.MessageDataMapper;
import com.garravan.irt.dao.config.DaoComponent;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Access to message data through MessageDataMapper.
 */
@Component
@DaoComponent
public class MessageDataDao extends AbstractDao<MessageDataMapper> {

    public MessageDataDao(MessageDataMapper mapper,
            @Qualifier("batchMessageDataMapper") MessageDataMapper batchMapper,
            SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public int deleteByIds(List<String> ids, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(ids, getMapperWithCurrentContext(batchMode)::deleteByIds);
    }

    public int insert(MessageData messageData, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(messageData);
    }

    public int update(MessageData messageData, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).update(messageData);
    }
}
