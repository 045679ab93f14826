/*
 * Applies a confirmed supplier change bill. For each bill it reads the change rows and writes each
 * new value onto the registration supplier (srm_supplier). Where a field maps across, it also
 * writes the value onto the master-data supplier (bd_supplier), pairing entry rows through two
 * per-bill caches keyed by entry name, source seq and source entry id. After all rows are applied,
 * empty or duplicate entry rows are pruned and default flags repaired. The master record then goes
 * through an unaudit-and-audit helper; only after that is the registration record saved, the
 * change attachments copied and the bill marked confirmed. Any failed save cancels the operation
 * with its message. Later steps run an optional external sync, move group details, rename the
 * business partner and update linked users, and extension points can alter values, sync fields and
 * user handling.
 */
package kd.scm.srm.opplugin;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.extplugin.PluginProxy;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.sdk.SrmSupChgPurUserAdminModifyDefService;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.AttachmentUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.QueryRecordUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.common.util.SupplierUtil;
import kd.scm.srm.common.SrmApproveUtil;
import kd.scm.srm.common.SrmCommUtil;
import kd.scm.srm.common.task.SrmSupChgInfoEffectDefService;
import kd.scm.srm.common.task.SrmSynBdSupplierService;
import kd.scm.srm.common.util.SupplierChgConfigFieldsUtil;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.scm.srm.extpoint.ISrmSupChgInfoEffect;
import kd.sdk.scm.srm.extpoint.ISrmSupChgPurUserAdminModifyService;
import kd.sdk.scm.srm.extpoint.ISrmSynBdSupplierService;

/**
 * Operation plug-in whose work all happens in the pre-transaction hook; confirm holds the per-bill
 * pipeline and the private methods are its helpers, sharing the row caches and the change-field
 * mapping held in instance fields.
 */
public class SrmSupChgCfmAgreeOp extends AbstractOperationServicePlugIn
{
	private Log log = LogFactory.getLog(this.getClass().getName());
	/**
	 * Entry field keys whose values are attachment collections; setEntryValue rebuilds these row
	 * by row from file references instead of assigning the collection itself.
	 */
	private static final Set<String> entryAttKeySet = new HashSet();

	static {
		entryAttKeySet.add("goodsattachmentfield");
		entryAttKeySet.add("contractattachment");
		entryAttKeySet.add("attachmentfield");
	}

	/**
	 * Registration entry rows already found or created for the current bill, keyed by entry name +
	 * source seq + source entry id, so several change rows for one entry row write into the same
	 * object; putBdEntryRowMap reads it to fill a newly created master row.
	 */
	private final Map<String, DynamicObject> srmEntryRowMap = new HashMap();
	/**
	 * Master entry rows matched or appended for the current bill under the master entry name + seq
	 * + entry id, so later change rows for the same source row reuse the first match instead of
	 * scanning again.
	 */
	private final Map<String, DynamicObject> bdEntryRowMap = new HashMap();
	/**
	 * Changed field name mapped to the master field names it also updates; reloaded at the start
	 * of every confirm and read by getSynBdSupplierFields and getContainFile.
	 */
	private Map<String, ArrayList<String>> chgFieldsMap = new HashMap();

	/**
	 * Registers every bill field the confirm pipeline reads, including the change entry,
	 * attachment and picture-change fields, so that they are loaded with the bill entities the
	 * operation passes in.
	 */
	@Override
	@SdkDeprecated
	public void onPreparePropertys(PreparePropertysEventArgs e)
{
	    List<String> fieldKeys = e.getFieldKeys();
	
	    fieldKeys.add("id");
	    fieldKeys.add("cfmopinion");
	    fieldKeys.add("cfmstatus");
	    fieldKeys.add("cfmdate");
	    fieldKeys.add("cfm");
	    fieldKeys.add("supplier");
	    fieldKeys.add("loadBill");
	    fieldKeys.add("supplier_id");
	    fieldKeys.add("bizpartner_id");
	    fieldKeys.add("entryentity");
	    fieldKeys.add("fieldname");
	    fieldKeys.add("succed");
	    fieldKeys.add("attachmentpanel");
	    fieldKeys.add("attachmentpanel1");
	    fieldKeys.add("seq");
	    fieldKeys.add("entry_goods");
	    fieldKeys.add("entry_index");
	    fieldKeys.add("entry_contract");
	    fieldKeys.add("entry_award");
	    fieldKeys.add("entry_aptitude");
	    fieldKeys.add("entry_link");
	    fieldKeys.add("entry_bank");
	    fieldKeys.add("scopeentity");
	    fieldKeys.add("newvalue");
	    fieldKeys.add("srcbillid");
	    fieldKeys.add("entryname");
	    fieldKeys.add("srcentryid");
	    fieldKeys.add("srcbillentryid");
	    fieldKeys.add("oldvalue");
	    fieldKeys.add("infotype");
	    fieldKeys.add("changeattachment");
	    fieldKeys.add("fbasedataid");
	    fieldKeys.add("modifytime");
	    fieldKeys.add("lastupdatetime");
	    fieldKeys.add("lastupdateuser");
	    fieldKeys.add("modifier");
	    fieldKeys.add("paramchguser");
	    fieldKeys.add("bizpartner");
	    fieldKeys.add("org");
	    fieldKeys.add("other");
	    fieldKeys.add("picchangedentry");
	    fieldKeys.add("afterpicture");
	    fieldKeys.add("pictureno");
    }

	/**
	 * Runs the full confirmation for every selected bill; a bill that fails sets the cancel flag
	 * and message on the shared args, and the loop still goes on to the remaining bills.
	 */
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e)
	{
		DynamicObject[] tempObjs = e.getDataEntities();
		for (DynamicObject obj : tempObjs)
			confirm(obj, e);
	}

	private void confirm(DynamicObject changeBillObj, BeforeOperationArgs args)
	{
		// A null bill or one whose confirmation status is null is skipped with no change and no
		// cancel message.
		if (changeBillObj == null) {
			return;
		}

		String cfmStatus = changeBillObj.getString("cfmstatus");
		if (cfmStatus == null) {
			return;
		}

		// Bill id is kept for the attachment copy, which reads the bill's attachments after the
		// registration save succeeds.
		long billId = changeBillObj.getLong("id");

		// Taken before any saves, so cfmdate records when this bill's processing started.
		Date currDate = TimeServiceHelper.now();

		// Mapping and caches are per bill: the caches hold rows of the previous bill's supplier
		// records and must be empty before this bill's rows are paired.
		this.chgFieldsMap = SupplierChgConfigFieldsUtil.getChgFieldsMap();
		// The cached rows belong to the previous bill's supplier records.
		this.srmEntryRowMap.clear();
		this.bdEntryRowMap.clear();

		// Registration supplier id, used for the full reload below, for attachment moves and for
		// database reads in getMatchValue.
		long supplierId = SrmCommonUtil.getPkValue(changeBillObj.getDynamicObject("supplier"));

		// Full registration record with its entries; all changes are written to this object, and
		// it is saved only after the master supplier has gone through the audit helper.
		DynamicObject regSupplierObj = QueryRecordUtil.queryRecordSet("srm_supplier", "id", "id", supplierId, null, 
			null, null, null, null, null, null, "loadBill", null);

		if (null == changeBillObj.getDynamicObject("supplier")) {
			return;
		}

		if (regSupplierObj == null) {
			return;
		}

		// The registration record's supplier_id points at the master supplier; when that record
		// cannot be loaded the bill ends here with nothing saved.
		Long bdSupplierId = changeBillObj.getDynamicObject("supplier").getLong("supplier_id");
		DynamicObject bdSupplier = BusinessDataServiceHelper.loadSingle(
			bdSupplierId, "bd_supplier");

		if (bdSupplier == null) {
			return;
		}

		// Top-level property names of the master supplier; getSynBdSupplierFields adds a changed
		// field name itself only when it is one of these.
		DataEntityPropertyCollection properties = bdSupplier.getDynamicObjectType().getProperties();
		Set bdsupplierFieldsSet = new HashSet(16);
		for (IDataEntityProperty iDataEntityProperty : properties) {
			String name = iDataEntityProperty.getName();
			bdsupplierFieldsSet.add(name);
		}

		// Loaded with only id, name and simplename, because only the two names are rewritten and
		// saved near the end.
		DynamicObject bizPartner = BusinessDataServiceHelper.loadSingle(bdSupplier.getLong("bizpartner_id"),
			"bd_bizpartner", "id,name,simplename");

		// Comma-separated selector of the master header fields plus the entry_linkman and
		// entry_bank entry fields; its split list decides which changed fields may be copied to
		// the master record, with entry fields tested in the form entry.field.
		String bdSupplierSelector = DynamicObjectUtil.getSelectfields("bd_supplier", false);
		bdSupplierSelector = DynamicObjectUtil.getEntrySelectfields(bdSupplierSelector, "bd_supplier", "entry_linkman", false);
		bdSupplierSelector = DynamicObjectUtil.getEntrySelectfields(bdSupplierSelector, "bd_supplier", "entry_bank", false);
		String[] strs = bdSupplierSelector.split(",");
	
		List bdList = Arrays.asList(strs);

		// Picture changes are applied first: each row gives a registration field key in pictureno
		// and the value to store in afterpicture.
		DynamicObjectCollection picChangedEntry = changeBillObj.getDynamicObjectCollection("picchangedentry");
		if ((picChangedEntry != null) && (picChangedEntry.size() > 0)) {
			for (DynamicObject picChangedRow : picChangedEntry) {
				String afterpicture = picChangedRow.getString("afterpicture");
				String pictureno = picChangedRow.getString("pictureno");
				regSupplierObj.set(pictureno, afterpicture);
			}
		}

		DynamicObjectCollection srmChangeEntry = changeBillObj.getDynamicObjectCollection("entryentity");

		// Set only by a header-level group change; when both are non-null after the loop, group
		// standard rows are added to the master record and group details are moved after the
		// master save.
		String newGroupId = null;
		String oldGroupId = null;

		if ((srmChangeEntry != null) && (srmChangeEntry.size() > 0))
		{
			for (DynamicObject row : srmChangeEntry) {
				// A blank entry name means a header field; otherwise the row targets an entry row
				// found by srcentryid, read as its seq, and srcbillentryid, read as its row id.
				String entryname = row.getString("entryname").trim();
				String fieldName = row.getString("fieldname");
				String seq = row.getString("srcentryid").trim();
				String infoType = row.getString("infotype");
				// Ids 0 and 1 both stand for a row without a stored id: 1 is first resolved by seq
				// in getEntryId, and 0 makes putSrmEntryRowMap append a new row.
				long entryId = row.getLong("srcbillentryid");
				Object value = null;

				// First pass picks the raw value: M builds a multi-basedata collection from the
				// ids in srcbillid, Z and Q take the trimmed srcbillid (null when blank), and any
				// other type takes the newvalue text.
				if ("M".equals(infoType))
				{
					value = getMulBasedataValue(regSupplierObj, row, entryname, fieldName);
				}
				else if (("Z".equals(infoType)) || ("Q".equals(infoType)))
				{
					value = StringUtils.isNotBlank(row.getString("srcbillid").trim()) ? row.getString("srcbillid").trim() : null;
				}
				else {
					value = row.getString("newvalue");
				}

				Object newvalue = null;

				// Second pass converts the raw value to the stored type. For D, text that does not
				// parse as yyyy-MM-dd leaves newvalue null, so the field is then set to null.
				if ((value != null) && ("D".equals(infoType))) {
					Object dataValue = getDateByInfoTypeD(value.toString());
					if (null != dataValue)
					{
						newvalue = dataValue;
					}
				} else if ("B".equals(infoType)) {
					// The two default-flag fields read their flag from srcbillid rather than from
					// newvalue.
					if (("isdefault".equals(fieldName)) || ("isdefault_link".equals(fieldName))) {
						value = row.getString("srcbillid");
					}
					String yes = ResManager.loadKDString("是", "SrmSupChgCfmAgreeOp_2", "scm-srm-opplugin", new Object[0]);
					// True only for "1" or for the text of resource SrmSupChgCfmAgreeOp_2; "0",
					// any other text or a null value give false.
					newvalue = value != null && (value.equals("1") || value.equals(yes));
				} else if ("A".equals(infoType)) {
					// Rebuilds the attachment list as new rows that hold only the file reference
					// found at property index 1 of each change attachment row.
					DynamicObjectCollection changeAttachmentCol = row.getDynamicObjectCollection("changeattachment");
					DynamicObjectCollection entryAttNewValue = new DynamicObjectCollection(changeAttachmentCol.getDynamicObjectType(), null);
					for (DynamicObject changeAttachment : changeAttachmentCol) {
						DynamicObject targetAttachment = ORMUtil.newDynamicObject(changeAttachment.getDynamicObjectType());
						targetAttachment.set("fbasedataid", changeAttachment.get(1));
						entryAttNewValue.add(targetAttachment);
					}

					newvalue = entryAttNewValue;
				} else if (("S".equals(infoType)) || ("M".equals(infoType))) {
					newvalue = value;
				} else if (("Z".equals(infoType)) || ("Q".equals(infoType))) {
					newvalue = value;
				} else if ("L".equals(infoType)) {
					String other = row.getString("other");
					newvalue = getMulLaguage(other);
				} else {
					newvalue = dealExtVal(row, value, newvalue);
				}

				if ((entryname == null) || (!StringUtils.isNotBlank(entryname))) {
					// A group change records both ids: the new one from the value (its id when the
					// value is an object) and the record's current group id, or "1" when it has no
					// group.
					if ("group".equals(fieldName)) {
						if ( newvalue instanceof DynamicObject) {
							newGroupId = ((DynamicObject)newvalue).getString("id");
						}
						
						else{
							newGroupId = String.valueOf(newvalue);
						}
						DynamicObject group = regSupplierObj.getDynamicObject("group");
						oldGroupId = group != null? group.getString("id"): "1";
					}
					regSupplierObj.set(fieldName, newvalue);

					// Master fields to write are the configured targets for this field plus the
					// field itself when the master type has it; taxrate is left out of that direct
					// copy.
					ArrayList<String> fieldsName = getSynBdSupplierFields(bdsupplierFieldsSet, fieldName);
					if (fieldsName != null) {
						for (String curFieldName : fieldsName) {
							// A master field is written only when it is in the selector and in the
							// sync set. The selector test is a substring check on the list's
							// joined text, so for example "name" also passes when only
							// "simplename" is listed.
							if ((null != bdSupplier) && (bdList.toString().contains(curFieldName)) && (getContainFile().contains(curFieldName)))
							{
								// Type values are translated by convertSupplierType rather than
								// copied.
								if ((newvalue != null) && (curFieldName.equals("type"))) {
									String type = newvalue.toString();

									convertSupplierType(type, bdSupplier);
								}
								else
								{
									// M builds a fresh collection rather than reusing the one just
									// set on the registration record; Q writes the _id property,
									// so the srcbillid text is stored as the referenced id.
									if ("M".equals(infoType)) {
										newvalue = getMulBasedataValue(regSupplierObj, row, entryname, fieldName);
										bdSupplier.set(curFieldName, newvalue);
									} else if ("Q".equals(infoType)) {
										bdSupplier.set(curFieldName + "_id", newvalue);
									} else {
										bdSupplier.set(curFieldName, newvalue);
									}
								}
							}
						}
					}
				} else {
					// Entry change: the row type comes from the registration metadata and is
					// reused for the master entry unless the entry is the linkman or bank entry.
					EntryType entryType = (EntryType)((EntryProp)regSupplierObj.getDataEntityType().getProperties().get(entryname)).getItemType();
					DynamicObjectCollection srmEntry = regSupplierObj.getDynamicObjectCollection(entryname);

					// Rows are sorted by seq and renumbered from 1, so the seq lookup in
					// getEntryId sees consecutive numbers; for example, seqs 3, 7, 9 become 1, 2,
					// 3.
					srmEntry.sort((DynamicObject left, DynamicObject right) -> 
					left.getInt("seq") - right.getInt("seq"));

					int i = 1;
					for (DynamicObject entryRow : srmEntry) {
						entryRow.set("seq", i++);
					}

					// An id of 1 becomes the id of the row whose seq equals srcentryid, or 0 when
					// none matches, which then makes processSrmEntry append a new row.
					if (entryId == 1L) {
						entryId = getEntryId(entryId, srmEntry, seq);
					}

					// The registration row is written before the master row, because
					// putBdEntryRowMap copies fields from the registration row cached under the
					// same key.
					processSrmEntry(srmEntry, seq, entryType, fieldName, entryname, newvalue, entryId);

					if (null != bdSupplier) {
						// The registration contact entry is called entry_link and maps to
						// entry_linkman on the master record; bank keeps its name, and other
						// entries fail the selector check below because the selector holds only
						// header, linkman and bank fields.
						String bdEntryName = entryname;
						if (entryname.equals("entry_link")) {
							bdEntryName = "entry_linkman";
						}

						if ((bdEntryName.equals("entry_linkman")) || (bdEntryName.equals("entry_bank"))) {
							entryType = (EntryType)((EntryProp)bdSupplier.getDataEntityType().getProperties().get(bdEntryName)).getItemType();
						}

						switch (bdEntryName) {
							case "entry_linkman":
								// A linkman field name that contains "1" loses its last character
								// before renaming; for example, mobile1 becomes mobile and then
								// phone in getBdEntryLinkman, while phone1 is exempt through
								// unDealfield.
								if ((fieldName.contains("1")) && (!unDealfield().contains(fieldName))) {
									fieldName = fieldName.substring(0, fieldName.length() - 1);
								}
								break;
							default:
								break;
						}

						if ("entry_linkman".equals(bdEntryName)) {
							fieldName = getBdEntryLinkman(fieldName);
						}

						if ("entry_bank".equals(bdEntryName)) {
							fieldName = getBdEntryBank(fieldName);
						}

						// Synced only when the selector lists the master entry field as
						// entry.field, for example entry_bank.bankaccount.
						if (bdList.contains(bdEntryName + "." + fieldName)) {
							DynamicObjectCollection bdentry = bdSupplier.getDynamicObjectCollection(bdEntryName);
							processBdEntry(bdentry, srmChangeEntry, supplierId, entryType, entryname, fieldName, bdEntryName, newvalue, seq, entryId);
						}
					}
				}
			}

		}

		DynamicObject supplier = changeBillObj.getDynamicObject("supplier");
		Object supplierPkValue = supplier.getPkValue();

		// Reads the stored linkman, phone, newphone and newemail before the registration record is
		// saved, so processPurUser compares the new values against the pre-change ones.
		DynamicObject srmSupplier = QueryServiceHelper.queryOne(
			"srm_supplier", 
			"id,linkman,phone,newphone,newemail", 
			new QFilter[] { new QFilter("id", "=", supplierPkValue) });

		// Group standard rows are added to the in-memory master record here, so they go through
		// the audit helper together with the field changes.
		dealBdSupplierGroup(bdSupplier, oldGroupId, newGroupId);

		DataEntityPropertyCollection srmProperties = regSupplierObj.getDynamicObjectType().getProperties();

		// Every entry of the registration record is pruned of rows with an empty key field and of
		// rows that repeat a seq.
		for (IDataEntityProperty srmProperty : srmProperties) {
			if ((srmProperty instanceof EntryProp)) {
				String entryName = srmProperty.getName();
				deleteInvalidRows(regSupplierObj, entryName);
			}

		}

		// Master linkman rows without a contact person are dropped, then bank rows go through the
		// same key and seq pruning as the registration entries.
		deleteBdIvalidLinkmans(bdSupplier, "entry_linkman", "contactperson");
		deleteInvalidRows(bdSupplier, "entry_bank");

		Date modifytime = changeBillObj.getDate("modifytime");
		DynamicObject lastupdateuser = changeBillObj.getDynamicObject("lastupdateuser");
		DynamicObject modifier = changeBillObj.getDynamicObject("modifier");
		Date lastupdatetime = changeBillObj.getDate("lastupdatetime");

		// Runs after pruning, so the fallback default flag lands on a row that survives.
		processBdEntryDefault(bdSupplier);

		// The helper returns both a time and a user; its lastupdatetime value goes to modifytime
		// and its lastupdateuser value goes to modifier.
		bdSupplier.set("modifytime", SrmCommUtil.getModifyTimeAndModifer(modifier, lastupdateuser, modifytime, lastupdatetime).get("lastupdatetime"));
		bdSupplier.set("modifier", SrmCommUtil.getModifyTimeAndModifer(modifier, lastupdateuser, modifytime, lastupdatetime).get("lastupdateuser"));

		this.log.info("@@保存bdSupplier:" + bdSupplier);

		if (Objects.nonNull(bdSupplier.getDynamicObjectCollection("entry_bank")))
			this.log.info("@@保存bdSupplier.entry_bank:" + bdSupplier.getDynamicObjectCollection("entry_bank").toString());
		// The master record goes to the unaudit-and-audit helper first; when its succed is false
		// the bill is cancelled with the helper's message, and the registration record is not
		// saved.
		Map bdResultMap = SrmApproveUtil.unauditAndAuditBdSupplier(bdSupplier);
		if (!(Boolean) bdResultMap.get("succed")) {
			args.setCancelMessage(ResManager.loadResFormat(ResManager.loadKDString("变更单审批错误：%1。", "SrmSupChgCfmAgreeOp_3", "scm-srm-opplugin", new Object[0]), "SrmSupChgCfmPlugin_1", "scm-srm-formplugin", new Object[] { bdResultMap.get("message") }));
			args.setCancel(true);
			return;
		}

		// With newphone set, phone takes the part after the first "-" (for example "86-12345"
		// gives "12345"), and text without "-" leaves phone unchanged; with only newemail set,
		// phone takes the email.
		String newphone = regSupplierObj.getString("newphone");
		String newemail = regSupplierObj.getString("newemail");

		if ((StringUtils.isNotBlank(newemail)) || (StringUtils.isNotBlank(newphone))) {
			if (StringUtils.isNotBlank(newphone)) {
				String[] split = newphone.split("-");
				if (split.length > 1)
					regSupplierObj.set("phone", split[1]);
			}
			else {
				regSupplierObj.set("phone", newemail);
			}
		}

		// Registration record save; its result map decides whether the attachments are copied and
		// the bill is confirmed.
		Map resultMap = SrmCommonUtil.saveDynamicObject("srm_supplier", regSupplierObj);

		//注册表保存成功后将变更附件复制到正式表
		if ((Boolean) resultMap.get("succed")){
			try{
				// For each configured field pair, the registration record's attachments under the
				// value field are deleted only when the bill has attachments under the key field;
				// then the bill's value-field attachments are copied. Any exception is logged, and
				// confirmation carries on.
				Map<String, String> chgAttachFieldsMap = SupplierChgConfigFieldsUtil.getChgAttachFieldsMap(true);
				
				for(Map.Entry<String, String> entry:chgAttachFieldsMap.entrySet()){
					String key = entry.getKey();
					String value = entry.getValue();
					DynamicObjectCollection newAttachCol = AttachmentUtil.getAttachements("srm_supchange", billId, key, "id");
					if(null != newAttachCol && newAttachCol.size()>0){
						this.log.info("@@删除旧附件："+supplierId);
						AttachmentUtil.deleteAttachements("srm_supplier", supplierId, value);
					}
					AttachmentUtil.copyAttachment("srm_supchange", billId, value,"srm_supplier", supplierId, value, true);
				}
			}catch(Exception e){
				this.log.info("变更生效附件时读取配置异常"+e.getMessage());
			}
			
			this.log.info(resultMap.toString());

			if ((Boolean) resultMap.get("succed")) {
				// Marks the bill confirmed with status B, the optional opinion from the operation
				// option, the current user and the start time, then saves it; this save's result
				// replaces resultMap for the check below.
				changeBillObj.set("cfmstatus", "B");
				if (getOption().containsVariable("opinion")) {
					changeBillObj.set("cfmopinion", getOption().getVariableValue("opinion"));
				}
				changeBillObj.set("cfm", RequestContext.get().getUserId());
				changeBillObj.set("cfmdate", currDate);

				this.log.info("保存srm_supchange:" + changeBillObj);
				resultMap = SrmCommonUtil.saveDynamicObject("srm_supchange", changeBillObj);
			}
		}

		// A failed registration or bill save cancels the operation with that save's message and
		// skips every later step.
		if (!(Boolean) resultMap.get("succed")) {
			args.setCancelMessage(ResManager.loadResFormat(ResManager.loadKDString("变更单审批错误：%1。", "SrmSupChgCfmAgreeOp_3", "scm-srm-opplugin", new Object[0]), "SrmSupChgCfmPlugin_1", "scm-srm-formplugin", new Object[] { resultMap.get("message") }));
			args.setCancel(true);
			return;
		}

		// The older external sync runs only when an external config exists, isuseeas is on, and
		// the newsyneassupplier parameter is "N" or has no row.
		boolean isEAS = SrmCommonUtil.getSrmParameter().get("isuseeas");

		String isuseeasnew = "N";
		DynamicObject config = QueryServiceHelper.queryOne(
			"pur_updateparamconfig", 
			"paramvalue", 
			new QFilter[] { new QFilter("paramkey", "=", "newsyneassupplier") });
		if (config != null) {
			isuseeasnew = config.getString("paramvalue");
		}

		this.log.info("注册资料变更生效同步EAS新流程isuseeasnew参数值：" + isuseeasnew);
		try
		{
			if ((ApiConfigUtil.hasEASScmConfig()) && (isEAS) && ("N".equals(isuseeasnew)))
			{
				// A failure map returned by the sync is merged into resultMap; an exception from
				// the sync cancels the operation with the exception text.
				Map<String, Object> easResMap = dealEasSupplier(regSupplierObj, supplierId);
				if (null != easResMap) {
					resultMap.putAll(easResMap);
				}
			}
		} catch (Exception e) {
			args.setCancelMessage(ResManager.loadResFormat(ResManager.loadKDString("变更单审批错误：%1。", "SrmSupChgCfmAgreeOp_3", "scm-srm-opplugin", new Object[0]), "SrmSupChgCfmPlugin_1", "scm-srm-formplugin", new Object[] { e.getMessage() }));
			args.setCancel(true);
			return;
		}

		// Group details are moved only after the master save, and only when a group change
		// occurred.
		if ((null != oldGroupId) && (null != newGroupId)) {
			updateSupplierGroupDetail(oldGroupId, newGroupId, bdSupplier.getLong("id"));
		}

		// The business partner's name and short name follow the master supplier's values, wrapped
		// as LocaleString, and are saved directly.
		bizPartner.set("name", new LocaleString(bdSupplier.getString("name")));
		bizPartner.set("simplename", new LocaleString(bdSupplier.getString("simplename")));

		this.log.info("@@保存业务伙伴:" + bizPartner);

		SaveServiceHelper.save(new DynamicObject[] { bizPartner });

		// Purchaser users are handled before supplier users; both run only after all saves above
		// have succeeded.
		processPurUser(changeBillObj, srmSupplier, srmChangeEntry);

		processSrmUser(regSupplierObj);
	}

	/**
	 * Copies the registration supplier's name into the enterprise field of each srm_user whose
	 * supplierregid is that supplier's id; nothing is saved when no user matches.
	 */
	private void processSrmUser(DynamicObject srmSupplier)
	{
		QFilter qFilter = new QFilter("supplierregid", "=", srmSupplier.getString("id"));
		DynamicObject[] srmUser = BusinessDataServiceHelper.load("srm_user", "enterprise", qFilter.toArray());
		if (srmUser.length > 0)
		{
			for (DynamicObject user : srmUser) {
				user.set("enterprise", srmSupplier.getString("name"));
			}

			SaveServiceHelper.save(srmUser);
		}
	}

	/**
	 * Returns the id of the first row whose seq text equals seq; when none matches, an incoming 1
	 * becomes 0. For example, seq "2" with rows seq 1 (id 500) and seq 2 (id 501) gives 501.
	 */
	private long getEntryId(Long entryId, DynamicObjectCollection srmEntry, String seq)
	{
		for (DynamicObject srmEntryRow : srmEntry) {
			String rowSeq = srmEntryRow.getString("seq");
			if ((StringUtils.isNotBlank(rowSeq)) && (rowSeq.equals(seq))) {
				entryId = srmEntryRow.getLong("id");
				break;
			}
		}
		if (entryId == 1L) {
			entryId = 0L;
		}
		return entryId;
	}

	/**
	 * Parses "lang:::text;;;lang:::text" into a LocaleString; for example, "zh_CN:::A;;;en_US:::B"
	 * sets two items. Empty segments are skipped, and a non-empty segment without ":::" makes the
	 * [1] index throw.
	 */
	private LocaleString getMulLaguage(String other)
	{
		String[] langrows = other.split(";;;");
		LocaleString mulilang = new LocaleString();

		for (String lang : langrows) {
			if (!StringUtils.isEmpty(lang)) {
				String[] locallangs = lang.split(":::");

				mulilang.setItem(locallangs[0], locallangs[1]);
			}
		}
		return mulilang;
	}

	/**
	 * Parses with yyyy-MM-dd; a parse failure is logged and gives null. Trailing text after a
	 * valid date prefix, such as a time part, is ignored because parse need not consume the whole
	 * string.
	 */
	private Object getDateByInfoTypeD(String value)
	{
		Object newvalue = null;
		try {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
			newvalue = simpleDateFormat.parse(value);
		} catch (ParseException e) {
			this.log.error("日期转换失败：" + e.getMessage());
		}
		return newvalue;
	}

	/**
	 * Reloads the registration record from the database so the just-saved values are used, and
	 * pushes it out only when auditstatus is Z; returns a failure map when the call reports succed
	 * false, otherwise null.
	 */
	private Map<String, Object> dealEasSupplier(DynamicObject regSupplierObj, Long supplierId)
	{
		Map resultMap = new HashMap();

		regSupplierObj = QueryRecordUtil.queryRecordSet(
			"srm_supplier", 
			"id", 
			"id", supplierId, 
			null, 
			null, 
			null, 
			null, 
			null, 
			null, 
			null, 
			"loadBill", null);

		String auditstatus = regSupplierObj.getString("auditstatus");
		if ("Z".equals(auditstatus)) {
			List datas = new ArrayList();
			datas.add(regSupplierObj);
			Map easReturnMap = SupplierUtil.synCreateEasSupplier(datas);
			if ("false".equalsIgnoreCase(easReturnMap.get("succed").toString()))
			{
				resultMap.put("message", easReturnMap.get("message"));
				resultMap.put("succed", Boolean.FALSE);
				return resultMap;
			}
		}
		return null;
	}

	/**
	 * Every registered plug-in is called in turn with the original raw value, and the last
	 * plug-in's answer is the one kept; with no plug-ins the incoming value is returned unchanged.
	 */
	private Object dealExtVal(DynamicObject row, Object value, Object newvalue)
	{
		Object newval = newvalue;

		PluginProxy<ISrmSupChgInfoEffect> pluginProxy = PluginProxy.create(
			new SrmSupChgInfoEffectDefService(), 
			ISrmSupChgInfoEffect.class, 
			"SCM_SRM_SUPCHGINFOEFFECT_EXT", null);

		List<ISrmSupChgInfoEffect> plugins = pluginProxy.getPlugins();

		if ((plugins != null) && (!plugins.isEmpty())) {
			for (ISrmSupChgInfoEffect supChgInfoEffect : plugins) {
				newval = supChgInfoEffect.handleNewValue(row, value);
			}
		}

		return newval;
	}

	/**
	 * Runs only after a group change: for each group detail linking this master supplier to the
	 * old group under the standard numbered JBFLBZ, it adds a group standard row pointing at the
	 * new group. newGroupId must be numeric text, or parseLong throws.
	 */
	private void dealBdSupplierGroup(DynamicObject bdSupplier, String oldGroupId, String newGroupId)
	{
		DynamicObjectCollection entry_groupstandard = bdSupplier.getDynamicObjectCollection("entry_groupstandard");

		if ((null != oldGroupId) && (null != newGroupId)) {
			QFilter groupDetailfilter = new QFilter("supplier.id", "=", bdSupplier.getPkValue());
			groupDetailfilter.and(new QFilter("group.id", "=", CommonUtil.parseLong(oldGroupId)));
			String groupSeltors = "id,number,supplier.id,group.id,standard,group,standard.nubmer,standard.id";
			DynamicObject[] groupDetails = BusinessDataServiceHelper.load("bd_suppliergroupdetail", groupSeltors, new QFilter[] { groupDetailfilter });
			if ((null != groupDetails) && (groupDetails.length > 0)) {
				for (DynamicObject groupDetail : groupDetails) {
					String standardNumber = groupDetail.getString("standard.number");
					if ("JBFLBZ".equals(standardNumber)) {
						DynamicObject newRow = entry_groupstandard.addNew();
						long standardId = groupDetail.getLong("standard.id");
						DynamicObject standard = groupDetail.getDynamicObject("standard");
						newRow.set("standardid", standard);
						newRow.set("groupid", Long.parseLong(newGroupId));
						newRow.set("standardid_id", standardId);
						newRow.set("groupid_id", Long.parseLong(newGroupId));
						newRow.set("supplierid_id", bdSupplier.getPkValue());
					}
				}
				this.log.info("@@保存供应商分类页签");
			}
		}
	}

	/**
	 * Maps the registration type text to the master type by string comparison. For example, "2" to
	 * "5" give "3", "8" gives "2", "7" gives "4", "6" gives "5" and "1" stays "1". Because the
	 * comparison is lexicographic, "45" also gives "3", and "10" falls through and is stored
	 * unchanged.
	 */
	private void convertSupplierType(String newvalue, DynamicObject bdSupplier)
	{
		if ((newvalue.compareTo("2") >= 0) && (newvalue.compareTo("5") <= 0)) {
			bdSupplier.set("type", "3");
		} else if (newvalue.equals("8")) {
			bdSupplier.set("type", "2");
		} else if (newvalue.equals("7")) {
			bdSupplier.set("type", "4");
		} else if (newvalue.equals("6")) {
			bdSupplier.set("type", "5");
		} else if (newvalue.equals("1")) {
			bdSupplier.set("type", "1");
		} else
			bdSupplier.set("type", newvalue);
	}

	/**
	 * Moves every group detail of the master supplier from the old group to the new group id and
	 * saves them directly, outside the master record save.
	 */
	private void updateSupplierGroupDetail(String oldGroupId, String updateGroupId, Long supplierPk)
	{
		QFilter groupDetailfilter = new QFilter("supplier.id", "=", supplierPk);
		groupDetailfilter.and(new QFilter("group.id", "=", CommonUtil.parseLong(oldGroupId)));
		String groupSeltors = "id,number,supplier.id,group.id";
		DynamicObject[] groupDetails = BusinessDataServiceHelper.load("bd_suppliergroupdetail", groupSeltors, new QFilter[] { groupDetailfilter });
		if ((null != groupDetails) && (groupDetails.length > 0)) {
			for (DynamicObject groupDetail : groupDetails) {
				groupDetail.set("group_id", updateGroupId);
			}
			this.log.info("@@保存bd_suppliergroupdetail");
			SaveServiceHelper.save(groupDetails);
		}
	}

	/**
	 * Skipped when paramchguser is blank or "3", or when the bill has no business partner.
	 * Otherwise it collects the new linkman and contact values, passes them with the stored ones
	 * to the purchaser-user extension point, and then fills the other contact field on a matching
	 * pur_supuser.
	 */
	private void processPurUser(DynamicObject changeBillObj, DynamicObject srmSupplier, DynamicObjectCollection srmChangeEntry)
	{
		String paramchguser = changeBillObj.getString("paramchguser");
		DynamicObject bizpartner = changeBillObj.getDynamicObject("bizpartner");

		OperateOption operateOption = OperateOption.create();
		operateOption.setVariableValue("ishasright", String.valueOf(true));
		operateOption.setVariableValue("isStrict", String.valueOf(false));
		operateOption.setVariableValue("WF", String.valueOf(false));

		if ((StringUtils.isBlank(paramchguser)) || ("3".equals(paramchguser)) || (bizpartner == null))
		{
			this.log.info("注册资料变更生效时处理供应商用户的bizpartner：" + bizpartner);
			return;
		}

		String newLinkMan = "";
		String newPhone = "";
		// Later change rows overwrite earlier ones; phone, newphone and newemail all feed
		// newPhone, so it may hold an email address.
		for (DynamicObject row : srmChangeEntry) {
			String fieldname = row.getString("fieldname");
			String newvalue = row.getString("newvalue");
			if ("linkman".equals(fieldname))
				newLinkMan = splitLinkman(newvalue);
			else if ("phone".equals(fieldname))
				newPhone = newvalue;
			else if (("newphone".equals(fieldname)) || ("newemail".equals(fieldname))) {
				newPhone = newvalue;
			}
		}

		String supLinkman = srmSupplier.getString("linkman");
		String supPhone = srmSupplier.getString("phone");
		Object bizpartnerPkValue = bizpartner.getPkValue();

		// In mode "2" a missing new linkman falls back to the stored one.
		if ("2".equals(paramchguser)) {
			newLinkMan = StringUtils.isNotBlank(newLinkMan) ? newLinkMan : supLinkman;
		}

		PluginProxy<ISrmSupChgPurUserAdminModifyService> pluginProxy = PluginProxy.create(
			new SrmSupChgPurUserAdminModifyDefService(), 
			ISrmSupChgPurUserAdminModifyService.class, 
			"SCM_SRM_SRMSUPCHGPURUSERAADMINMODIFY_EXT", null);

		// Effectively final copies are needed because the lambda below captures them.
		String finalNewLinkMan = newLinkMan;
		String finalNewPhone = newPhone;
		pluginProxy.callReplaceIfPresent(plugin -> {
			plugin.changePurUser(changeBillObj, bizpartnerPkValue, paramchguser, supLinkman, supPhone, finalNewLinkMan, finalNewPhone);

			return null;
		});
		// When the new contact is an email, the stored newphone is the value to fill in; otherwise
		// it is the stored newemail. Both come from the pre-save read.
		String filed = null;
		if (StringUtils.isEmail(newPhone)) {
			if (StringUtils.isNotBlank(srmSupplier.getString("newphone"))) {
				filed = srmSupplier.getString("newphone");
			}
		}
		else {
			if (StringUtils.isNotBlank(srmSupplier.getString("newemail"))) {
				filed = srmSupplier.getString("newemail");
			}
		}

		if (StringUtils.isNotBlank(filed)) {
			// Finds users of this business partner whose user phone or email equals the new
			// contact, and sets email or phone on the first of them depending on whether filed
			// looks like an email.
			QFilter bizpartnerQf = new QFilter("bizpartner", "=", bizpartnerPkValue).and(
				new QFilter("user.phone", "=", newPhone).or(new QFilter("user.email", "=", newPhone)));
			DynamicObject[] pur_supusers = BusinessDataServiceHelper.load("pur_supuser", "phone,email", bizpartnerQf.toArray());
			if (pur_supusers.length > 0) {
				if (StringUtils.isEmail(filed)) {
					pur_supusers[0].set("email", filed);
				} else {
					pur_supusers[0].set("phone", filed);
				}
				SaveServiceHelper.save(pur_supusers);
			}
		}
	}

	/**
	 * Parses "lang:name;lang:name" and returns the name for the request language, else the last
	 * parsed name, else the whole input when no segment has a ":". For example, "zh_CN:A;en_US:B"
	 * gives "B" for both en_US and any unlisted language.
	 */
	private String splitLinkman(String newvalue)
	{
		String res = "";
		Lang lang = RequestContext.get().getLang();
		String langStr = lang.toString();

		String[] splits = newvalue.split(";");
		Map map = new HashMap(16);
		String def = newvalue;
		for (String split : splits) {
			String[] langAndName = split.split(":");
			if ((langAndName == null) || (langAndName.length < 2))
				continue;
			map.put(langAndName[0], langAndName[1]);
			def = langAndName[1];
		}

		if (map.containsKey(langStr))
			res = (String)map.get(langStr);
		else {
			res = def;
		}

		return res;
	}

	private void processPurUser(DynamicObject changeBillObj, Object bizpartnerPkValue, String newLinkMan, String newPhone)
	{
	}

	private void disablePurSupUser(Object bizpartnerPkValue)
	{
	}

	private void createPurSupUser(DynamicObject changeBillObj, String newLinkMan, String newPhone)
	{
	}

	/**
	 * Picks the fields that pair a registration entry row with a master row: the configured pairs
	 * when any exist, otherwise account to bankaccount for bank rows and mobile1 plus email1 to
	 * phone plus email for linkman rows; any other entry gets empty lists.
	 */
	private void processBdEntry(DynamicObjectCollection bdEntry, DynamicObjectCollection srmChangeEntry, Long srmSupplierId, EntryType entryType, String srmEntryName, String fieldName, String bdEntryName, Object newValue, String srcSeq, Long entryId)
	{
		String meta = "bd_supplier";

		List bdMatchFieldsList = new ArrayList();
		List matchFieldsList = new ArrayList();

		Map<String, Map<String, String>> customMatchFields = getCustomMatchFields();
		if (bdEntryName.equals("entry_bank")) {
			Map<String, String> entryBank = customMatchFields.get("entry_bank");
			if ((null != entryBank) && (entryBank.size() > 0)) {
				for (Map.Entry<String, String> map : entryBank.entrySet()) {
					buildMatchFields(matchFieldsList, bdMatchFieldsList, map.getKey(), map.getValue());
				}
			}
			else {
				buildMatchFields(matchFieldsList, bdMatchFieldsList, "account", "bankaccount");
			}
		} else if (bdEntryName.equals("entry_linkman")) {
			Map<String, String> entry_link = customMatchFields.get("entry_link");
			if ((null != entry_link) && (entry_link.size() > 0)) {
				for (Map.Entry<String, String> map : entry_link.entrySet()) {
					buildMatchFields(matchFieldsList, bdMatchFieldsList, map.getKey(), map.getValue());
				}
			}
			else {
				buildMatchFields(matchFieldsList, bdMatchFieldsList, "mobile1", "phone");
				buildMatchFields(matchFieldsList, bdMatchFieldsList, "email1", "email");
			}
		}

		synBdSupplierEntry(meta, bdEntry, srmChangeEntry, matchFieldsList, bdMatchFieldsList, entryType, srmEntryName, srcSeq, bdEntryName, fieldName, newValue, srmSupplierId, entryId);
	}

	/**
	 * Builds entry name to (registration field to master field) from enabled pbd_supchgcfmparam
	 * rows, keeping a pair only when both fields exist in the pbd_suppliertpl and bd_supplier
	 * entry types. It queries the database on every call and is called per synced entry field, per
	 * new master row and per pruned entry.
	 */
	private Map<String, Map<String, String>> getCustomMatchFields()
	{
		String selects = "id,srmentryentity.entryname entryname,srmentryentity.field field,srmentryentity.bdfield bdfield";
		QFilter qFilter = new QFilter("enable", "=", "1");
		DynamicObjectCollection pbdSupchgcfmparams = QueryServiceHelper.query("pbd_supchgcfmparam", selects, qFilter.toArray());

		DynamicObject srmSupplier = ORM.create().newDynamicObject("pbd_suppliertpl");
		DynamicObject bdSupplier = ORM.create().newDynamicObject("bd_supplier");

		Set srmlinkProperties = getProsSet(srmSupplier, "entry_link");
		Set srmbankproperties = getProsSet(srmSupplier, "entry_bank");
		Set bdlinkProperties = getProsSet(bdSupplier, "entry_linkman");
		Set bdbankproperties = getProsSet(bdSupplier, "entry_bank");

		// Only entry_link and entry_bank keys are ever filled; rows naming other entries, or with
		// a blank entry or field, are ignored.
		Map<String, Map<String, String>> entryProsMap = new HashMap<>(16);

		for (DynamicObject row : pbdSupchgcfmparams) {
			String entryname = row.getString("entryname");
			String field = row.getString("field");
			String bdfield = row.getString("bdfield");
			if ((StringUtils.isEmpty(entryname)) || (StringUtils.isEmpty(field)) || (StringUtils.isEmpty(bdfield))) {
				continue;
			}
			if ((entryname.equals("entry_link")) && (srmlinkProperties.contains(field)) && (bdlinkProperties.contains(bdfield))) {
				Map<String, String> proMap = new HashMap<>(16);
				if (null != entryProsMap.get(entryname)) {
					proMap = entryProsMap.get(entryname);
				}
				proMap.put(field, bdfield);
				entryProsMap.put("entry_link", proMap);
			}

			if ((entryname.equals("entry_bank")) && (srmbankproperties.contains(field)) && (bdbankproperties.contains(bdfield))) {
				Map<String, String> proMap = new HashMap<>(16);
				if (null != entryProsMap.get(entryname)) {
					proMap = entryProsMap.get(entryname);
				}
				proMap.put(field, bdfield);
				entryProsMap.put("entry_bank", proMap);
			}
		}
		return entryProsMap;
	}

	/**
	 * Names of every property of the given entry's row type, read from a freshly created object so
	 * the result does not depend on stored data.
	 */
	private Set<String> getProsSet(DynamicObject srmSupplier, String entrykey)
	{
		Set pros = new HashSet();
		DataEntityPropertyCollection srmlinkProperties = srmSupplier.getDynamicObjectCollection(entrykey).getDynamicObjectType().getProperties();
		for (IDataEntityProperty property : srmlinkProperties) {
			pros.add(property.getName());
		}
		return pros;
	}

	private void processBdEntryDefault(DynamicObject bdSupplier)
	{
		DynamicObjectCollection entry_linkman = bdSupplier.getDynamicObjectCollection("entry_linkman");
		DynamicObjectCollection entry_bank = bdSupplier.getDynamicObjectCollection("entry_bank");

		setBdEntryFefault(entry_linkman, "isdefault_linkman");

		setBdEntryFefault(entry_bank, "isdefault_bank");
	}

	/**
	 * If no row already has the flag, the first row receives it; for example, three bank rows all
	 * false leave row 0 true. An empty entry stays empty.
	 */
	private void setBdEntryFefault(DynamicObjectCollection bdEntry, String defaultField)
	{
		boolean isDefault = false;
		for (DynamicObject entryRow : bdEntry) {
			isDefault = entryRow.getBoolean(defaultField);
			if (isDefault) {
				break;
			}
		}

		if ((!isDefault) && (bdEntry.size() > 0))
			bdEntry.get(0).set(defaultField, true);
	}

	private void buildMatchFields(List<String> matchFieldsList, List<String> bdMatchFieldsList, String srmEntryField, String bdEntryField)
	{
		matchFieldsList.add(srmEntryField);
		bdMatchFieldsList.add(bdEntryField);
	}

	/**
	 * Finds or creates the master row for this change row and writes the value into it; basedata
	 * fields are written to their _id property, so newValue is taken as the id. A true default
	 * flag first clears the flag on every row.
	 */
	private void synBdSupplierEntry(String meta, DynamicObjectCollection bdEntry, DynamicObjectCollection srmChangeEntry, List<String> matchFieldsList, List<String> bdMatchFieldsList, EntryType entryType, String srmEntryName, String srcSeq, String bdEntryName, String fieldName, Object newValue, Long srmSupplierId, Long entryId)
	{
		// Both keys share seq and entry id, so each registration row maps to one master row per
		// bill.
		String srmEntryRowKey = srmEntryName + srcSeq + entryId;
		String bdEntryRowKey = bdEntryName + srcSeq + entryId;

		// Computed before the cache lookup but used only when no cached row exists.
		String matchValue = getMatchValue(srmChangeEntry, matchFieldsList, srmEntryName, srmSupplierId, srcSeq, entryId);

		DynamicObject bdEntryRow = this.bdEntryRowMap.get(bdEntryRowKey);

		if (bdEntryRow == null) {
			bdEntryRow = putBdEntryRowMap(meta, bdEntry, bdMatchFieldsList, entryType, matchValue, bdEntryRowKey, srmEntryRowKey);
		}

		DynamicProperty property = entryType.getProperty(fieldName);
		if ((property instanceof BasedataProp))
			fieldName = fieldName + "_id";

		setDefaultField(bdEntry, fieldName, newValue);

		bdEntryRow.set(fieldName, newValue);
	}

	/**
	 * Concatenates the match fields of the source row. When entryId is not 0, they are read from
	 * the registration supplier as stored in the database, so they are the pre-change values. For
	 * a new row (entryId 0) they are taken from the change rows with the same seq and id. For
	 * example, mobile1 "139" and email1 "a@b" give "139a@b", and a null value appends "null".
	 */
	private String getMatchValue(DynamicObjectCollection srmChangeEntry, List<String> matchFieldsList, String srmEntryName, long srmSupplierId, String srcSeq, long entryId)
	{
		StringBuilder matchValue = new StringBuilder();
		this.log.info("构造匹配值：" + "@@srmChangeEntry" + srmChangeEntry + "@@srcSeq" + srcSeq + "@@entryId" + entryId + "@@srmEntryName" + srmEntryName + "@@matchFieldsList" + matchFieldsList);
		if (entryId != 0L) {
			DynamicObject srmSupplier = BusinessDataServiceHelper.loadSingle(srmSupplierId, "srm_supplier");

			DynamicObjectCollection srmEntry = srmSupplier.getDynamicObjectCollection(srmEntryName);
			for (DynamicObject srmEntryRow : srmEntry) {
				long id = srmEntryRow.getLong("id");
				if (id != entryId) {
					continue;
				}

				for (String field : matchFieldsList)
				{
					if ((srmEntryRow.get(field) instanceof DynamicObject)) {
						String value = srmEntryRow.getString(field + ".id");
						matchValue.append(value);
					}
					else
					{
						String value = srmEntryRow.getString(field);
						matchValue.append(value);
					}

				}
				break;
			}

		}
		else
		{
			for (String field : matchFieldsList)
				for (DynamicObject srmChangeEntryRow : srmChangeEntry) {
					long srcbillentryid = srmChangeEntryRow.getLong("srcbillentryid");
					String fieldName = srmChangeEntryRow.getString("fieldname");
					String seq = srmChangeEntryRow.getString("srcentryid");
					if ((srcbillentryid != entryId) || 
						(!srcSeq.equals(seq)) || 
						(!fieldName.equals(field)))
						continue;
					matchValue.append(srmChangeEntryRow.getString("newvalue"));
				}
		}
		return matchValue.toString();
	}

	/**
	 * Returns the first master row whose concatenated match fields equal matchValue and caches it.
	 * Otherwise it appends a new row with seq one above the highest and fills it from the
	 * registration row cached under srmEntryRowKey, which processSrmEntry must already have
	 * stored.
	 */
	private DynamicObject putBdEntryRowMap(String meta, DynamicObjectCollection bdEntry, List<String> bdMatchFieldsList, EntryType entryType, String matchValue, String bdEntryRowKey, String srmEntryRowKey)
	{
		this.log.info("构造主数据供应商分录行缓存map：" + "@@bdEntry" + bdEntry + "@@srmEntryRowKey" + srmEntryRowKey + "@@bdEntryRowKey" + bdEntryRowKey + "@@matchValue" + matchValue);

		int maxSeq = 0;
		for (DynamicObject bdEntryRow : bdEntry) {
			StringBuilder bdEntryMatchValue = new StringBuilder();
			for (String bdMatchField : bdMatchFieldsList) {
				if ((bdEntryRow.get(bdMatchField) instanceof DynamicObject)) {
					String value = bdEntryRow.getString(bdMatchField + ".id");
					bdEntryMatchValue.append(value);
				}
				else {
					String value = bdEntryRow.getString(bdMatchField);
					bdEntryMatchValue.append(value);
				}
			}

			if (matchValue.equals(bdEntryMatchValue.toString())) {
				this.bdEntryRowMap.put(bdEntryRowKey, bdEntryRow);

				return bdEntryRow;
			}

			// The highest seq is tracked across all scanned rows; for example, rows with seq 1, 4
			// and 2 give the new row seq 5.
			if (bdEntryRow.getInt("seq") > maxSeq) {
				maxSeq = bdEntryRow.getInt("seq");
			}
		}
		this.log.info("开始构造主数据供应商分录行：" + "@@srmEntryRowKey" + srmEntryRowKey + "@@bdEntryRowKey" + bdEntryRowKey + "@@matchValue" + matchValue);
		DynamicObject newRow = ORMUtil.newDynamicObject(meta + "." + entryType);
		long newSeq = maxSeq + 1;
		newRow.set("seq", newSeq);
		this.bdEntryRowMap.put(bdEntryRowKey, newRow);
		bdEntry.add(newRow);

		// Present because processSrmEntry ran for the same key earlier in the same change row; if
		// that row lookup returned null, this read yields null.
		DynamicObject srmEntryRow = this.srmEntryRowMap.get(srmEntryRowKey);

		DataEntityPropertyCollection srmProperties = srmEntryRow.getDynamicObjectType().getProperties();

		// Only these master fields, plus the configured master match fields, are copied into the
		// new row; any other registration field is skipped.
		Set synFields = new HashSet();
		synFields.add("contactperson");
		synFields.add("contactpersonpost");
		synFields.add("postalcode");
		synFields.add("phone");
		synFields.add("email");
		synFields.add("isdefault_linkman");
		synFields.add("bankaccount");
		synFields.add("currency");
		synFields.add("accountname");
		synFields.add("bank");
		synFields.add("isdefault_bank");

		Map<String, Map<String, String>> customMatchFields = getCustomMatchFields();
		Map<String, String> entryBank = customMatchFields.get("entry_bank");
		Map<String, String> entryLink = customMatchFields.get("entry_link");
		if ((null != entryBank) && (entryBank.size() > 0)) {
			synFields.addAll(entryBank.values());
		}
		if ((null != entryLink) && (entryLink.size() > 0)) {
			synFields.addAll(entryLink.values());
		}

		for (IDataEntityProperty iDataEntityProperty : srmProperties) {
			String fieldName = iDataEntityProperty.getName();
			Object value = srmEntryRow.get(fieldName);
			// Registration field names go through the same trimming and renaming as in confirm, so
			// for example mobile1 lands in the master phone field.
			if ((fieldName.contains("1")) && (!unDealfield().contains(fieldName))) {
				fieldName = fieldName.substring(0, fieldName.length() - 1);
			}
			// The key begins with the master entry name, and "entry_linkman" contains
			// "entry_link", so linkman rows take the linkman renaming.
			if (bdEntryRowKey.contains("entry_link"))
				fieldName = getBdEntryLinkman(fieldName);
			else if (bdEntryRowKey.contains("entry_bank")) {
				fieldName = getBdEntryBank(fieldName);
			}
			// Copying a true default flag clears that flag on every existing master row before the
			// new row gets it.
			setDefaultField(bdEntry, fieldName, value);

			if (synFields.contains(fieldName)) {
				newRow.set(fieldName, value);
			}
		}
		this.log.info("构造主数据供应商分录行：" + "@@@@matchValue" + matchValue + "@@newRow" + newRow);
		return newRow;
	}

	/**
	 * For the two default-flag fields, newValue must be a Boolean, or the cast throws; any other
	 * field, or a false or null value, leaves the rows untouched.
	 */
	private void setDefaultField(DynamicObjectCollection bdEntry, String fieldName, Object newValue)
	{
		this.log.info("@@bdEntry：" + bdEntry + "@@fieldName：" + fieldName + "@@newValue：" + newValue);

		if (((fieldName.equals("isdefault_linkman")) || (fieldName.equals("isdefault_bank"))) && (newValue != null) && ((Boolean) newValue))
			for (DynamicObject bdEntryRow : bdEntry)
				bdEntryRow.set(fieldName, false);
	}

	/**
	 * Writes one field of a registration entry row, found through the cache or putSrmEntryRowMap.
	 * An attachment field has its list replaced with the file references from newvalue, and when a
	 * stored id matches no row nothing is written.
	 */
	private void processSrmEntry(DynamicObjectCollection srmEntry, String seq, EntryType entryType, String fieldName, String srmEntryName, Object newvalue, long entryId)
	{
		// Basedata fields are written through their _id property, so newvalue is stored as the
		// referenced id.
		if ((entryType.getProperty(fieldName) instanceof BasedataProp)) {
			fieldName = fieldName + "_id";
		}
		String meta = "srm_supplier";
		DynamicObject srmEntryRow = null;
		String srmEntryRowKey = srmEntryName + seq + entryId;

		srmEntryRow = this.srmEntryRowMap.get(srmEntryRowKey);
		if (srmEntryRow == null) {
			srmEntryRow = putSrmEntryRowMap(meta, srmEntry, entryType, srmEntryRowKey, entryId);
		}

		if (srmEntryRow != null) {
			if ((entryType.getProperty(fieldName) instanceof AttachmentProp)) {
				DynamicObjectCollection cols = (DynamicObjectCollection)newvalue;
				DynamicObjectCollection newAttCol = srmEntryRow.getDynamicObjectCollection(fieldName);
				newAttCol.clear();
				for (DynamicObject obj : cols) {
					DynamicObject attach = newAttCol.addNew();
					attach.set("fbasedataid", obj.get(1));
				}
			}
			else {
				srmEntryRow.set(fieldName, newvalue);
			}
		}
	}

	/**
	 * Ids 0 and 1 append a new row with seq size + 1 (four rows give seq 5). Any other id is
	 * matched against the rows; when none matches, null is returned and nothing is cached, so the
	 * lookup repeats for the next field.
	 */
	private DynamicObject putSrmEntryRowMap(String meta, DynamicObjectCollection srmEntry, EntryType entryType, String srmEntryRowKey, long entryId)
	{
		DynamicObject resEntryRow = null;
		if ((entryId != 0L) && (entryId != 1L)) {
			for (DynamicObject srmEntryRow : srmEntry) {
				long id = srmEntryRow.getLong("id");
				if (id == entryId) {
					this.srmEntryRowMap.put(srmEntryRowKey, srmEntryRow);
					resEntryRow = srmEntryRow;
				}
			}
		} else {
			DynamicObject newRow = ORMUtil.newDynamicObject(meta + "." + entryType);
			long newSeq = srmEntry.size() + 1;
			newRow.set("seq", newSeq);
			this.srmEntryRowMap.put(srmEntryRowKey, newRow);
			srmEntry.add(newRow);
			resEntryRow = newRow;
		}

		return resEntryRow;
	}

	/**
	 * Turns bank, acccurr and currency into their _id properties, then delegates to setEntryValue,
	 * which pairs rows by seq.
	 */
	private void processEntry(String meta, DynamicObjectCollection bdentry, String seq, EntryType entryType, String fieldName, Object newvalue)
	{ switch (fieldName) {
		case "bank":
		case "acccurr":
		case "currency":
			fieldName = fieldName + "_id";
		
		}

		setEntryValue(meta, bdentry, seq, entryType, fieldName, newvalue);
	}

	/**
	 * Header fields allowed to reach the master supplier: a fixed list, plus any list from the
	 * sync-fields extension, plus every target in chgFieldsMap. The set is rebuilt on every call,
	 * once per mapped field of each header change row.
	 */
	protected Set<String> getContainFile()
	{
		Set fildSet = new HashSet(50);
		fildSet.add("createorg");
		fildSet.add("number");
		fildSet.add("name");
		fildSet.add("simplename");
		fildSet.add("group");
		fildSet.add("useorg");
		fildSet.add("taxtype");
		fildSet.add("type");
		fildSet.add("bizpartner");
		fildSet.add("country");
		fildSet.add("linkman");
		fildSet.add("bizpartner_phone");
		fildSet.add("fax");
		fildSet.add("societycreditcode");
		fildSet.add("txregisterno");
		fildSet.add("artificialperson");
		fildSet.add("bizscope");
		fildSet.add("regdate");
		fildSet.add("tx_register_no");
		fildSet.add("businessscope");
		fildSet.add("bizpartner_fax");
		fildSet.add("bizpartner_address");
		fildSet.add("establishdate");
		fildSet.add("url");
		fildSet.add("bizpartner");
		fildSet.add("curr");
		fildSet.add("settletype");
		fildSet.add("paycond");
		fildSet.add("settlementtypeid");
		fildSet.add("name1");
		fildSet.add("mobile1");
		fildSet.add("dept1");
		fildSet.add("duty");
		fildSet.add("email1");
		fildSet.add("isdefault_link");
		fildSet.add("account");
		fildSet.add("accountname");
		fildSet.add("bank");
		fildSet.add("acccurr");
		fildSet.add("isdefault");
		fildSet.add("status");
		
		
		fildSet.add("creator");
		fildSet.add("modifier");
		
		
		fildSet.add("ctrlstrategy");
		fildSet.add("enable");

		PluginProxy<ISrmSynBdSupplierService> pluginProxy = PluginProxy.create(
			new SrmSynBdSupplierService(), ISrmSynBdSupplierService.class, 
			"SCM_SRM_SRMSYNBDSUPPLIERSERVICE_EXT", null);

		pluginProxy.callReplaceIfPresent(plugin -> {
			List synFileds = plugin.setSynFileds();
			if (synFileds != null) {
				fildSet.addAll(synFileds);
			}
			return null;
		});

		for (Map.Entry<String, ArrayList<String>> entry : this.chgFieldsMap.entrySet()) {
			ArrayList<String> value = entry.getValue();
			fildSet.addAll(value);
		}

		return fildSet;
	}

	private String getBdSupplier(String fieldName)
	{
		return null;
	}

	/**
	 * Example: if chgFieldsMap maps "x" to ["y"] and the master type has a property "x", the
	 * result is ["y", "x"]; an unmapped field the master type lacks gives an empty list.
	 */
	private ArrayList<String> getSynBdSupplierFields(Set<String> bdsupplierFieldsSet, String fieldName)
	{
		ArrayList<String> res = this.chgFieldsMap.get(fieldName);
		if (res == null) {
			res = new ArrayList<>(10);
		} else {
			// A copy, so the configured mapping itself is left as it is.
			res = new ArrayList<>(res);
		}
		if (!validFieldName(fieldName)) {
			return res;
		}
		if (bdsupplierFieldsSet.contains(fieldName)) {
			res.add(fieldName);
		}

		return res;
	}

	/**
	 * taxrate is kept from the direct copy, but its configured targets in chgFieldsMap still
	 * apply.
	 */
	private boolean validFieldName(String fieldName) {
		if ("taxrate".equals(fieldName)) {
			return false;
		}

		return true;
	}

	/**
	 * Renames registration bank field names to master ones; names not listed pass through
	 * unchanged.
	 */
	private String getBdEntryBank(String fieldName) {
		switch (fieldName) {
		case "account":
			fieldName = "bankaccount";
			break;
		case "acccurr":
			fieldName = "currency";
			break;
		case "isdefault":
			fieldName = "isdefault_bank";
			break;
		}

		return fieldName;
	}

	/**
	 * Renames registration contact field names to master linkman ones, after any trailing
	 * character has been dropped; names not listed pass through unchanged.
	 */
	private String getBdEntryLinkman(String fieldName) {
		switch (fieldName) {
		case "name":
			fieldName = "contactperson";
			break;
		case "duty":
			fieldName = "contactpersonpost";
			break;
		case "isdefault_link":
			fieldName = "isdefault_linkman";
			break;
		case "postcode":
			fieldName = "postalcode";
			break;
		case "mobile":
			fieldName = "phone";
			break;
		}

		return fieldName;
	}

	/**
	 * Names exempt from dropping their last character; phone1 stays phone1, while other names
	 * containing "1", such as mobile1, are trimmed.
	 */
	private List<String> unDealfield() {
		List fields = new ArrayList(12);
		fields.add("phone1");
		return fields;
	}

	/**
	 * Turns comma-separated ids from srcbillid into a multi-basedata collection by loading the
	 * referenced base entities and wrapping each one at property index 1 of a new item row. For an
	 * entry field the property is found on a fresh entry row. Ids that no longer exist are
	 * dropped, and non-numeric ids make parseLong throw.
	 */
	private Object getMulBasedataValue(DynamicObject regSupplierObj, DynamicObject row, String entryname, String fieldName) {
		DynamicObjectCollection col = new DynamicObjectCollection();
		DynamicObject tempRow = null;
		if ((entryname == null) || ("".equals(entryname))) {
			tempRow = regSupplierObj;
		} else {
			EntryType entryType = (EntryType)((EntryProp)regSupplierObj.getDataEntityType().getProperties().get(entryname)).getItemType();
			col = new DynamicObjectCollection();
			tempRow = new DynamicObject(entryType);
		}

		MulBasedataProp mulBasedataProp = (MulBasedataProp)tempRow.getDataEntityType().getProperties().get(fieldName);
		DynamicObjectType mulDataEntryType = mulBasedataProp.getItemType();

		String value = row.getString("srcbillid").trim();
		if (StringUtils.isNotEmpty(value)) {
			String[] ids = value.split(",");
			List idList = new ArrayList(ids.length + 1);
			for (String curid : ids) {
				idList.add(Long.parseLong(curid));
			}

			QFilter idFilter = new QFilter("id", "in", idList);
			DynamicObject[] provinces = BusinessDataServiceHelper.load(mulBasedataProp.getBaseEntityId(), "id", new QFilter[] { idFilter });
			for (DynamicObject obj : provinces) {
				DynamicObject dynObj = new DynamicObject(mulDataEntryType);
				dynObj.set(1, obj);
				col.add(dynObj);
			}
		}

		return col;
	}

	/**
	 * Updates every row whose seq equals seq, and removes it when the field is seq and the value
	 * is blank. If no row matches, it appends a row with that seq and value, and a linkman row
	 * also gets a placeholder givenname from resource SrmSupChgCfmAgreeOp_1.
	 */
	private void setEntryValue(String srmBdSupplier, DynamicObjectCollection rows, String seq, EntryType entryType, String fieldName, Object newvalue)
	{
		boolean haveRecord = false;
		Iterator<DynamicObject> itr = rows.iterator();
		while (itr.hasNext()) {
			DynamicObject row = itr.next();
			if (row.getString("seq").equals(seq)) {
				haveRecord = true;
				if (("seq".equals(fieldName)) && (StringUtils.isBlank(newvalue))) {
					itr.remove();
				}
				else {
					if (entryAttKeySet.contains(fieldName)) {
						DynamicObjectCollection cols = (DynamicObjectCollection)newvalue;
						DynamicObjectCollection newAttCol = row.getDynamicObjectCollection(fieldName);
						newAttCol.clear();
						DynamicObject attach = null;
						for (DynamicObject obj : cols) {
							attach = newAttCol.addNew();
							attach.set("fbasedataid", obj.get(1));
						}
					}
					else {
						row.set(fieldName, newvalue);
					}
				}

			}

		}

		if (!haveRecord) {
			DynamicObject tempRow = ORMUtil.newDynamicObject(srmBdSupplier + "." + entryType);
			tempRow.set("seq", seq);
			tempRow.set(fieldName, newvalue);
			if (entryType.getName().equalsIgnoreCase("entry_linkman")) {
				tempRow.set("givenname", ResManager.loadKDString("无", "SrmSupChgCfmAgreeOp_1", "scm-srm-opplugin", new Object[0]));
			}
			rows.add(tempRow);
		}
	}

	/**
	 * Removes rows whose text in bdEntryKey is empty; a null or empty entry is left as it is.
	 */
	public void deleteBdIvalidLinkmans(DynamicObject billObj, String entryName, String bdEntryKey)
	{
		DynamicObjectCollection rows = billObj.getDynamicObjectCollection(entryName);
		if ((rows == null) || (rows.size() == 0)) {
			return;
		}

		Iterator<DynamicObject> ite = rows.iterator();
		while (ite.hasNext()) {
			DynamicObject next = ite.next();

			String contactperson = next.getString(bdEntryKey);
			if (StringUtils.isEmpty(contactperson))
				ite.remove();
		}
	}

	/**
	 * Prunes rows with an empty key field and rows that repeat a seq. The key fields come from the
	 * custom match pairs for linkman and bank entries when any pairs exist, using the master-side
	 * names on bd_supplier and the registration-side names otherwise. In every other case the
	 * entry's own key field is used.
	 */
	public void deleteInvalidRows(DynamicObject billObj, String entryName)
	{
		DynamicObjectCollection rows = billObj.getDynamicObjectCollection(entryName);
		if ((rows == null) || (rows.size() == 0)) {
			return;
		}

		MainEntityType mainType = (MainEntityType)billObj.getDataEntityType();
		EntryProp entryProp = (EntryProp)mainType.getProperties().get(entryName);
		String key = entryProp.getKeyFieldId();

		Map<String, Map<String, String>> customMatchFields = getCustomMatchFields();
		Set<String> keys = new HashSet(16);
		// With no custom pairs at all, even linkman and bank entries fall back to the entry's key
		// field; an entry without a key field then keeps every row except repeated seqs.
		if ((customMatchFields.size() > 0) && (("entry_linkman".equals(entryName)) || ("entry_bank".equals(entryName)))) {
			Map<String, String> entryLink = customMatchFields.get("entry_link");
			Map<String, String> entryBank = customMatchFields.get("entry_bank");
			String name = billObj.getDataEntityType().getName();
			if ("bd_supplier".equals(name)) {
				if (("entry_linkman".equals(entryName)) && (null != entryLink)) {
					keys.addAll(entryLink.values());
				}

				if (("entry_bank".equals(entryName)) && (null != entryBank))
					keys.addAll(entryBank.values());
			}
			else {
				if (("entry_linkman".equals(entryName)) && (null != entryLink)) {
					keys.addAll(entryLink.keySet());
				}

				if (("entry_bank".equals(entryName)) && (null != entryBank)) {
					keys.addAll(entryBank.keySet());
				}
			}
		} else if (StringUtils.isNotEmpty(key)) {
			keys.add(key);
		}

		Iterator<DynamicObject> ite = rows.iterator();
		Set seqSet = new HashSet(16);
		while (ite.hasNext()) {
			DynamicObject obj = ite.next();

			// a row is dropped once, either for an empty key field or for a repeated seq
			boolean removed = false;
			for (String entryKey : keys) {
				if (entryKey == null) {
					continue;
				}
				Object keyFieldValue = null;
				DynamicProperty property = billObj.getDynamicObjectCollection(entryName).getDynamicObjectType().getProperty(entryKey);
				if ((property instanceof BasedataProp)) {
					keyFieldValue = obj.get(entryKey + "_id");
				} else {
					keyFieldValue = obj.get(entryKey);
				}
				// The row survives this key only when the value is non-null, non-blank and not an
				// empty collection, and, for indextype, qualificationtype and materialclass, is
				// not "0"; for example, materialclass 0 removes the row.
				if ((keyFieldValue != null) && (!keyFieldValue.toString().trim().equals("")) && ((!(keyFieldValue instanceof DynamicObjectCollection)) || (!((DynamicObjectCollection)keyFieldValue).isEmpty())) && ((!"indextype".equals(entryKey)) && (!"qualificationtype".equals(entryKey)) && (!"materialclass".equals(entryKey)) || (!"0".equals(String.valueOf(keyFieldValue)))))
					continue;
				ite.remove();
				removed = true;
				break;
			}

			if (removed) {
				continue;
			}

			// Among surviving rows a later row with a seq already seen is removed, so the first
			// row kept for each seq wins.
			if (seqSet.contains(obj.getString("seq"))) {
				ite.remove();
			} else
				seqSet.add(obj.getString("seq"));
		}
	}

	protected void setBdSupplier(DynamicObject bdSupplier, String fieldName, Object newvalue)
	{
	}
}
