package com.garravan.irt.dao.daowrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSessionFactory;
import org.mybatis.spring.SqlSessionHolder;
import org.mybatis.spring.SqlSessionUtils;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Base of the DAO wrappers: holds the default mapper and the one bound to a MyBatis batch executor,
 * picks one of them for each call, and cuts long id lists into chunks so that a statement never
 * carries more bind parameters than the databases accept.
 *
 * @param <M> the MyBatis mapper interface
 */
public abstract class AbstractDao<M> {

    /**
     * Largest number of list elements sent in one statement.
     */
    protected static final int MAX_NUMBER_OF_ELEMENTS_IN_LIST = 2000;

    protected final M mapper;
    protected final M batchMapper;
    protected final SqlSessionFactory sqlSessionFactory;

    protected AbstractDao(M mapper, M batchMapper, SqlSessionFactory sqlSessionFactory) {
        this.mapper = mapper;
        this.batchMapper = batchMapper;
        this.sqlSessionFactory = sqlSessionFactory;
    }

    /**
     * The batch mapper when batchMode is set, else the default one. Inside a transaction that
     * already holds a MyBatis session, the mapper of that session's executor is used whatever the
     * flag says, since a transaction cannot switch executors.
     */
    protected M getMapperWithCurrentContext(boolean batchMode) {
        ExecutorType boundExecutorType = getBoundExecutorType();
        if (boundExecutorType != null) {
            return boundExecutorType == ExecutorType.BATCH ? batchMapper : mapper;
        }
        return batchMode ? batchMapper : mapper;
    }

    /**
     * The mapper matching the executor of the session bound to the current transaction.
     */
    protected M getMapperWithCurrentContext() {
        return getMapperWithCurrentContext(isBatchContext());
    }

    /**
     * True when the current transaction already holds a MyBatis session on a batch executor; a
     * transaction cannot switch executors, so calls without a flag follow it.
     */
    protected boolean isBatchContext() {
        return getBoundExecutorType() == ExecutorType.BATCH;
    }

    /**
     * The executor type of the MyBatis session bound to the current transaction; null when there
     * is none.
     */
    private ExecutorType getBoundExecutorType() {
        if (sqlSessionFactory == null || !TransactionSynchronizationManager.isSynchronizationActive()) {
            return null;
        }
        Object resource = TransactionSynchronizationManager.getResource(sqlSessionFactory);
        return resource instanceof SqlSessionHolder holder ? holder.getExecutorType() : null;
    }

    /**
     * Binds a session on a batch executor to the current transaction, so that the calls made
     * without a batch flag in this transaction go to the batch mapper.
     */
    public void initBatchSession() {
        if (TransactionSynchronizationManager.isSynchronizationActive()) {
            SqlSessionUtils.getSqlSession(sqlSessionFactory, ExecutorType.BATCH, null);
        }
    }

    /**
     * Runs the operation on the list, in chunks of at most {@link #MAX_NUMBER_OF_ELEMENTS_IN_LIST}
     * elements when the statement would carry more elements than that in all its lists. A null or
     * empty list is passed on once as it is, so that searches without the list still run.
     */
    protected <T> void performPartialOperation(int numberOfElementsInAllLists, List<T> list, Consumer<List<T>> operation) {
        if (numberOfElementsInAllLists <= MAX_NUMBER_OF_ELEMENTS_IN_LIST || CollectionUtils.isEmpty(list)) {
            operation.accept(list);
            return;
        }
        int otherElements = Math.max(0, numberOfElementsInAllLists - list.size());
        int chunkSize = Math.max(1, MAX_NUMBER_OF_ELEMENTS_IN_LIST - Math.min(otherElements, MAX_NUMBER_OF_ELEMENTS_IN_LIST / 2));
        for (List<T> chunk : ListUtils.partition(list, chunkSize)) {
            operation.accept(new ArrayList<>(chunk));
        }
    }

    /**
     * Calls the method for the strings chunk by chunk and joins the results; an empty or null list
     * gives an empty result without a call.
     */
    protected <T> List<T> applyMethodWithStringCollectionArgumentAndThatReturnList(List<String> strings, Function<List<String>, List<T>> method) {
        List<T> result = new ArrayList<>();
        if (CollectionUtils.isEmpty(strings)) {
            return result;
        }
        performPartialOperation(strings.size(), strings, chunk -> {
            List<T> chunkResult = method.apply(chunk);
            if (chunkResult != null) {
                result.addAll(chunkResult);
            }
        });
        return result;
    }

    /**
     * Calls the method for the strings chunk by chunk and sums the counts it returns; an empty or
     * null list gives 0 without a call.
     */
    protected int applyMethodWithStringCollectionArgumentAndThatReturnInt(List<String> strings, Function<List<String>, Integer> method) {
        if (CollectionUtils.isEmpty(strings)) {
            return 0;
        }
        int[] count = {0};
        performPartialOperation(strings.size(), strings, chunk -> {
            Integer chunkCount = method.apply(chunk);
            count[0] += chunkCount == null ? 0 : chunkCount;
        });
        return count[0];
    }
}
