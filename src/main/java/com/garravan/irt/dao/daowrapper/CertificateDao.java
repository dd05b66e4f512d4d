/*
 * Reads, inserts and deletes certificates through a MyBatis mapper chosen by the inherited
 * AbstractDao. Lookups and deletes are scoped by organization, and only the id lookup turns a
 * missing row into an exception.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.Certificate;
import com.garravan.irt.dao.CertificateMapper;
import com.garravan.irt.dao.config.DaoComponent;
import com.garravan.irt.dao.exception.ApplicationDaoException;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class CertificateDao extends AbstractDao<CertificateMapper> {

    public CertificateDao(CertificateMapper certificateMapper,
                          @Qualifier("batchCertificateMapper") CertificateMapper batchCertificateMapper,
                          SqlSessionFactory sqlSessionFactory) {
        super(certificateMapper, batchCertificateMapper, sqlSessionFactory);
    }

    public List<Certificate> selectAll(String organizationId) {
        return getMapperWithCurrentContext().selectAll(organizationId);
    }

    /**
     * A missing row raises ApplicationDaoException rather than returning null; for example, an
     * unknown id abc gives the message "Can't find certificate with id abc". The lookup by name
     * just below returns the mapper's null unchanged.
     */
    public Certificate selectByIdAndOrganizationId(String id, String organizationId) {
        Certificate certificate = getMapperWithCurrentContext().selectByIdAndOrganizationId(id, organizationId);
        if (certificate == null) {
            throw new ApplicationDaoException(String.format("Can't find certificate with id %s", id));
        }
        return certificate;
    }

    public Certificate selectByNameAndOrganizationId(String certificateName, String organizationId) {
        return getMapperWithCurrentContext().selectByNameAndOrganizationId(certificateName, organizationId);
    }

    public void insert(Certificate certificate) {
        getMapperWithCurrentContext().insert(certificate);
    }

    /**
     * The organization id is passed with the id, so the delete is limited to that organization's
     * row.
     */
    public void deleteByIdAndOrganizationId(String id, String organizationId) {
        getMapperWithCurrentContext().deleteByIdAndOrganizationId(id, organizationId);
    }
}
