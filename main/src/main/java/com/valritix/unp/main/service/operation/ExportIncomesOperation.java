/*
 * Handles an export-incomes data request and returns either one page of incomes or an error
 * ticket. It reads the paging and filter conditions from the DataRequest, then asks incomesDao for
 * incomes matching charge UINs, payer identifiers and a date period. Each income's stored source
 * document is placed into an ExportIncomesResponseType. The outcome is written into the
 * messageData holder rather than returned, so callers read messageData.value after process ends.
 * responseUtils, incomesDao, logger and the object factory are inherited from CommonOperation.
 */
package com.valritix.unp.main.service.operation;

import com.valritix.unp.common.util.DateUtils;
import com.valritix.unp.dbaccess.model.BsProviders;
import com.valritix.unp.dbaccess.model.Incomes;
import com.valritix.unp.dbaccess.model.dto.IncomeResultDTO;
import com.valritix.unp.main.service.db.bean.SenderBean;
import com.valritix.unp.main.service.util.ErrorBean;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.ws.Holder;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Component;

import ru.gosuslugi.smev.rev120315.MessageDataType;
import ru.roskazna.fenronia.xsd._116.exportincomesresponse.ExportIncomesResponseType;
import ru.roskazna.fenronia.xsd._116.message.ResponseMessageType;
import ru.roskazna.fenronia.xsd._116.pgu_datarequest.DataRequest;

@Component
public class ExportIncomesOperation extends CommonOperation {

    public void process(SenderBean senderBean,
                        String senderIdentifier, String senderRole,
                        Holder<MessageDataType> messageData,
                        DataRequest request, String rqId, XMLGregorianCalendar reqDate) {
        try {
            BsProviders bsProvider = senderBean.getBsProvider();

            List<String> uins = new ArrayList<String>();
            List<String> payerIdentifiers = new ArrayList<String>();

            Date dateFrom = null;
            Date dateTo = null;

            // Defaults used when the request carries no Paging element: the first page with 100
            // records.
            int pageNumber = 1;
            int pageSize = 100;

            String bsProviderGuid = null;

            // bsProviderGuid stays null unless the sender has a provider whose org type equals the
            // name of the АДБ constant; the value is passed to the DAO as is.
            if (bsProvider != null && BsProviders.Types.АДБ.name().equals(bsProvider.getOrgType())) {
                bsProviderGuid = bsProvider.getGuid();
            }

            // Проверяем лимиты выгрузки
            DataRequest.Paging paging = request.getPaging();
            if (paging != null) {
                pageNumber = paging.getPageNumber();
                // Example: a pageLength of 150 fails the check below with RNP000410 and nothing is
                // queried, while a pageLength of 100 passes.
                pageSize = paging.getPageLength();
                // макс. 100 записей на странице
                if (pageSize > 100) {
                    messageData.value = responseUtils.createMessageDataType(responseUtils.createTicket(ErrorBean.RNP000410.getExternalCode(), ErrorBean.RNP000410.getText(), null), rqId);
                    return;
                }
            }

            DataRequest.Filter filter = request.getFilter();

            // Парсим параметры из запроса
            DataRequest.Filter.Conditions conditions = filter.getConditions();

            // Without a timeslot both dates stay null and are handed to the DAO that way.
            DataRequest.Filter.Conditions.Timeslot timeslot = conditions.getTimeslot();
            if (timeslot != null) {
                // период для поиска
                dateFrom = DateUtils.toDate(timeslot.getStartDate());
                dateTo = DateUtils.toDate(timeslot.getEndDate());
            }

            // Requests using allDateCatalog, PayerIdentification entries or a services-code list
            // are refused with RNP000503 before any query; the payer step below reads the separate
            // PayerIdentifier list instead.
            if (conditions.isAllDateCatalog() != null
                    || (conditions.getPayers() != null && CollectionUtils.isNotEmpty(conditions.getPayers().getPayerIdentification()))
                    || conditions.getServicesCodesList() != null) {

                messageData.value =
                        responseUtils.createMessageDataType(responseUtils.createTicket(ErrorBean.RNP000503.getExternalCode(), ErrorBean.RNP000503.getText(), null), rqId);
                return;
            }

            // Идентификаторы начислений для поиска
            if (conditions.getChargesIdentifiers() != null) {
                // Supplier bill IDs become the UIN list; with no charge identifiers the list stays
                // empty.
                uins.addAll(conditions.getChargesIdentifiers().getSupplierBillID());
            }
            // Идентификаторы плательщика для поиска
            if (conditions.getPayers() != null && CollectionUtils.isNotEmpty(conditions.getPayers().getPayerIdentifier())) {
                payerIdentifiers.addAll(conditions.getPayers().getPayerIdentifier());
            }

            // One page is fetched, and the DTO carries both the rows and the hasMore flag.
            IncomeResultDTO incomeResult = incomesDao.findByUinOrPayerIdentWithPaging(bsProviderGuid, uins, payerIdentifiers,
                    dateFrom, dateTo, pageNumber, pageSize);
            List<Incomes> incomes = incomeResult.getIncomes();

            ExportIncomesResponseType exportIncomesResponse = new ExportIncomesResponseType();
            ExportIncomesResponseType.Incomes incomesJaxb = new ExportIncomesResponseType.Incomes();
            // hasMore is copied from the DAO result so the client can tell whether a further
            // pageNumber holds records.
            incomesJaxb.setHasMore(incomeResult.isHasMore());

            // An empty or null income list still yields a response with an Incomes element that
            // has no IncometInfo entries.
            if (CollectionUtils.isNotEmpty(incomes)) {
                for (Incomes income : incomes) {
                    ExportIncomesResponseType.Incomes.IncometInfo incometInfoJaxb = new ExportIncomesResponseType.Incomes.IncometInfo();
                    // Each entry carries the income's stored source document as its data, not a
                    // field-by-field mapping.
                    incometInfoJaxb.setIncomeData(income.getSrcDoc());

                    incomesJaxb.getIncometInfo().add(incometInfoJaxb);
                }
            }
            exportIncomesResponse.setIncomes(incomesJaxb);

            // The payload goes into an empty response message created for rqId and is then wrapped
            // as MessageDataType.
            ResponseMessageType responseMessage = responseUtils.createEmptyResponseMessage(rqId);
            responseMessage.setResponseMessageData(objectFactoryMessageDataResponse.createExportIncomesResponse(exportIncomesResponse));
            messageData.value = responseUtils.createMessageDataType(responseMessage);

        } catch (Exception ex) {
            // Any exception thrown above is logged, and the reply becomes a SYSTEM_EXCEPTION
            // ticket for rqId.
            logger.error(ex.getMessage(), ex);
            messageData.value = responseUtils.createMessageDataType(responseUtils.createTicket(ErrorBean.SYSTEM_EXCEPTION.getExternalCode(), ErrorBean.SYSTEM_EXCEPTION.getText(), null), rqId);
        }
    }

}
