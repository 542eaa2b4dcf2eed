/*
 * Builds the query filters and filter-panel defaults for several fixed-asset list pages and
 * handles their clicks. On each query, setFilter takes a per-form default filter from the static
 * map, which is skipped for bill tracking and voucher callers. For the financial card list it adds
 * extra conditions and a depreciation-use condition, then a one-time serialized default and any
 * appended filter. filterContainerInit seeds column defaults from custom parameters, linked-query
 * ids and a passed filter. The page cache carries state between handlers: "org" and "isClickOrg"
 * between search and init, "notFirst", "hideVchBtn", and the depreciation-use id that
 * beforeShowBill hands to opened bills.
 */
package kd.fi.fa.formplugin;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.validate.BillStatus;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.dao.impl.FaDaoOrmImpl;
import kd.fi.fa.business.utils.FaPermissionUtils;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.utils.FaFormPermissionUtil;
import kd.fi.fa.utils.FaFormUtils;

public class FaFilterList extends AbstractListPlugin {

    /**
     * Default filter per bill form id, looked up case-insensitively by getDefaultFilter. A null
     * value, like an absent key, means no default condition is added.
     */
    private static Map<String, QFilter> filterMap = new HashMap();

    static {
        filterMap.put("fa_purchasebill", null);
        // Both conditions must hold, since they are joined with and: endperiod equals the constant
        // and clearperiod is 0.
        filterMap.put("fa_card_fin", new QFilter("endperiod", "=", 99999999999l).and(new QFilter("clearperiod", "=", 0l)));     //期末期间 = 99999999999 且清理期间 = 0
        filterMap.put("fa_clearapplybill", null);
        filterMap.put("fa_clearbill", null);
        filterMap.put("fa_assetcategory", null);
        filterMap.put("fa_usestatus", null);
        filterMap.put("fa_storeplace", null);
        filterMap.put("fa_assetbook", null);
        // Depreciation and period-close lists default to rows whose status is C.
        filterMap.put("fa_depre", new QFilter("status", "=", BillStatus.C.toString()));
        filterMap.put("fa_periodclose", new QFilter("status", "=", BillStatus.C.toString()));
        filterMap.put("fa_test_geninsertsql", null);
        filterMap.put("fa_depre_sum", null);
        filterMap.put("fa_dispatch", null); //默认 全部
        // Keeps only dispatch-in bills whose status is neither A nor B, built with the static and
        // helper below.
        filterMap.put("fa_dispatch_in",FaFilterList.and(new QFilter("billstatus","!=",BillStatus.A.toString()),new QFilter("billstatus","!=",BillStatus.B.toString())));//单据状态不为 A、B
        filterMap.put("fa_depremethod", null);
        // Restricts the workload list to cards whose depreciation method, reached through the
        // dotted fincard path, has type "5".
        filterMap.put("fa_depre_workload", new QFilter(FaDaoOrmImpl.dot("fincard", "depremethod","type"), "=", "5"));//工作量法
        filterMap.put("fa_rpt_card", null);
        filterMap.put("fa_changemode", null);
    }

    /**
     * Page-cache key that filterContainerSearchClick sets to "yes" once the user searches by
     * org.id. While it is empty, filterContainerInit may override the org default with the org
     * from a passed filter.
     */
    private static final String IS_CLICK_ORG = "isClickOrg";

    /**
     * 1. 设置财务卡片单据默认带入会计期间
     * 2. 拼接自定义参数中的过滤条件
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        //获取传递过来的前台参数
        FormShowParameter fsp = this.getView().getFormShowParameter();

        //获取当前list单据id(当listview单据id为fa_card_fin使用)
        BillList list = ((BillList) e.getSource());
        // The bill form id chooses the branch below and the entry in filterMap.
        String billFormId = list.getBillFormId();
        //获取当前本身的所有过滤值
        List<QFilter> qFilters = e.getQFilters();
        // Null entries are dropped first, because the stream lambdas below call getProperty on
        // every element.
        qFilters.removeIf(Objects::isNull);
        QFilter defaultFilter = null;
        if ("fa_card_fin".equals(billFormId)) {//卡片查询增加默认过滤条件
            // Only the first originaldata condition decides whether the card default filter
            // applies.
            Optional<QFilter> originFilterOption = qFilters.stream().filter(v -> "originaldata".equals(v.getProperty())).findFirst();
            if (originFilterOption.isPresent()) {
                QFilter originFilter = originFilterOption.get();
                String cp = originFilter.getCP();
                Object value = originFilter.getValue();
                // When the list is opened from fa_new_depre, the value is forced to "1" and every
                // originaldata condition is removed. The checks below still use the captured
                // operator, so "=" then gives no default, while "!=" applies it.
                if ("fa_new_depre".equals(fsp.getParentFormId())) {//新折旧履历联查包含初始卡片
                    value = "1";
                    qFilters.removeIf(qFilter -> "originaldata".equals(qFilter.getProperty()));
                }
                // A blank operator counts as equality. Trace: "=" with "0" applies the default,
                // and "=" with "1" leaves defaultFilter null. Any operator outside the two groups
                // always applies the default.
                if (StringUtils.isEmpty(cp) || "=".equals(cp) || "in".equals(cp)) {
                    if ("0".equals(value)) {  //包含初始卡片
                        defaultFilter = getDefaultFilter(billFormId);
                    }
                } else if ("!=".equals(cp) || "not in".equals(cp) || "<>".equals(cp)) {
                    if ("1".equals(value)) {  //不包含初始卡片
                        defaultFilter = getDefaultFilter(billFormId);
                    }
                } else {
                    defaultFilter = getDefaultFilter(billFormId);
                }
            } else {  //不包含原始卡片=false
                // With no originaldata condition the default applies unless the parent form is
                // gl_periodclosedetails.
                if (!"gl_periodclosedetails".equals(fsp.getParentFormId())) {
                    defaultFilter = getDefaultFilter(billFormId);
                }
            }
            // With no default filter, and outside botp_lookuptracker, rows whose realcard
            // sourceflag is SPLIT are excluded and "false" is cached for hideVchBtn. Every other
            // case caches "true".
            if (defaultFilter == null && !"botp_lookuptracker".equals(fsp.getParentFormId())) {
                this.getPageCache().put("hideVchBtn", "false");
                qFilters.add(new QFilter(Fa.dot("realcard", "sourceflag"), "!=", "SPLIT"));
            } else {
                this.getPageCache().put("hideVchBtn", "true");
            }
        } else {//其他单据
            // Other forms take their map entry directly, which may be null.
            defaultFilter = getDefaultFilter(billFormId);
        }

        // Runs before the serialized and default filters are added, so it only sees the event's
        // filters plus any SPLIT condition added above.
        setDepreUse(qFilters,billFormId,e);

        // The defortFilter parameter is applied only once per page. The flag is set only when that
        // parameter is non-empty, so an empty value is checked again on later queries.
        String notFirst = this.getPageCache().get("notFirst");
        if (!"1".equals(notFirst)) {
            Map<String, Object> paramMap = fsp.getCustomParams();
            String defortfilter = (String) paramMap.get("defortFilter");
            if ((null != defortfilter) && (defortfilter.length() > 0)) {
                qFilters.add(QFilter.fromSerializedString(defortfilter));//初次进来加载传过来的默认参数过滤条件
                this.getPageCache().put("notFirst", "1");
            }
        }

        // The form default is added after the one-time filter, and appendFilter always runs last.
        if (defaultFilter != null) {
            qFilters.add(defaultFilter);
        }

        appendFilter(e); //list追加自定义过滤,list即为设置的过滤项
    }


    /**
     * For fa_card_fin without a depreuse.id condition, builds one from the asset books of the
     * main-org filter's orgs. It then caches the value of the first depreuse.id condition for
     * beforeShowBill.
     */
    private void setDepreUse(List<QFilter> qFilters,String billFormId,SetFilterEvent e){
        //判断是否存在折旧方案
        boolean hasDepreUse = qFilters.stream().anyMatch(v -> "depreuse.id".equals(v.getProperty()));
        if (!hasDepreUse && billFormId.equalsIgnoreCase("fa_card_fin")) {
            //如果不存在  则加入折旧方案过滤
            QFilter mainOrgQFilter = e.getMainOrgQFilter();
            // Without a main-org filter the method returns before touching the cache, so any
            // earlier cached id stays.
            if (mainOrgQFilter == null) {
                return;
            }
            // The main-org filter's value is cast to a List of org ids for the in condition.
            List org = (List) e.getMainOrgQFilter().getValue();
            Map<Object, DynamicObject> assetBooks = BusinessDataServiceHelper.loadFromCache("fa_assetbook", "depreuse_id", new QFilter[]{new QFilter("org", "in", org)});
            // A Set removes duplicates: two books that share depreuse 10 give {10}.
            Set<Long> depreUses = assetBooks.values().stream().map(v -> v.getLong("depreuse_id")).collect(Collectors.toSet());
            qFilters.add(new QFilter("depreuse.id", "in", depreUses));
        }
        // An empty filter list clears the cached id, so opened bills receive null.
        if (qFilters.isEmpty()) {
            this.getPageCache().put("DepreAdjustBillList depreUseId", null);
            return;
        }
        // The first depreuse.id condition wins. For an in condition the cached text is the
        // collection's toString, e.g. "[10]". With no match the cache is left unchanged.
        for (QFilter qFilter : qFilters) {
            String property = qFilter.getProperty();
            if ("depreuse.id".equals(property)) {
                this.getPageCache().put("DepreAdjustBillList depreUseId", qFilter.getValue().toString());
                return;
            }
        }
    }

    /**
     * Replaces all of the event's filters with the single filter deserialized from the "filter"
     * parameter. An absent or blank parameter leaves them as they are.
     */
    protected void disposeClosePeriod(SetFilterEvent e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams.get("filter") != null) {
            String filterStr = (String) customParams.get("filter");
            if (StringUtils.isNotBlank(filterStr)) {
                QFilter filter = QFilter.fromSerializedString(filterStr);
                e.getQFilters().clear();
                e.getQFilters().add(filter);
            }
        }
    }

    /**
     * Adds the deserialized "appendedFilter" parameter on every query and ignores it when absent
     * or blank.
     */
    protected void appendFilter(SetFilterEvent e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams.get("appendedFilter") != null) {
            String filterStr = (String) customParams.get("appendedFilter");
            if (StringUtils.isNotBlank(filterStr)) {
                QFilter filter = QFilter.fromSerializedString(filterStr);
                e.getQFilters().add(filter);
            }
        }
    }


    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // List rows come from FaFilterAndOperProvide instead of the inherited provider.
        args.setListDataProvider(new FaFilterAndOperProvide());
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Only acts when the list is not an F7 selection view. Hyperlinks on any other field keep
        // their default behavior.
        if(!FaUtils.isF7(this.getView())) {
            BillList billList = this.getControl("BillListAp");
            HyperLinkClickEvent hyperClick = args.getHyperLinkClickEvent();
            // 点击的是凭证字段
            if ("vounchernumber".equals(hyperClick.getFieldName())) {
                // Cancelling before opening keeps the platform from opening the row's own bill.
                // Instead, gl_voucher opens in a tab keyed by the row primary key resolved through
                // FaUtils.getRowPk.
                Object rowPk = FaUtils.getRowPk(billList.getCurrentSelectedRowInfo().getPrimaryKeyValue());
                args.setCancel(true);
                FaUtils.showTabForm("gl_voucher", ResManager.loadKDString("凭证","FaFilterList_0","fi-fa-formplugin",new Object[0]), rowPk, this.getView());
            }
        }

    }

    /**
     * 设置单据默认带入的过滤条件
     */
    private QFilter getDefaultFilter(String billFormId) {
        //单据追踪、凭证生成时的单据显示不进行过滤，显示全部
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Bill tracking callers and the gl_vchralt_form parent get no default filter, so every row
        // is shown.
        if (null != customParams.get("bos_call_source_type") && "botp_track".equals(customParams.get("bos_call_source_type"))) {
            return null;
        }
        String parentFormId = this.getView().getFormShowParameter().getParentFormId();
        if (null != parentFormId && "gl_vchralt_form".equals(parentFormId)) {
            return null;
        }
        // Linear case-insensitive scan, so "FA_DEPRE" matches fa_depre. Unknown ids return null.
        for (Map.Entry<String, QFilter> entry : filterMap.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(billFormId)) {
                return entry.getValue();
            }
        }

        return null;
    }

    /**
     * Static so the static initializer can use it to combine filters.
     */
    private static QFilter and(QFilter a, QFilter b) {
        return a.and(b);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // The entity id is used to read linked-query ids from the page cache.
        String entityName = ((FilterContainer) args.getFilterContainerInitEvent().getSource()).getEntityId();
        List<FilterColumn> listFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> paramMap = formShowParameter.getCustomParams();
        // The passed "filter" parameter is parsed once, and recombine splits it into conditions
        // that each column below scans by property.
        Object sFilter = paramMap.get("filter");//找出从前台传过来的固定Filter
        QFilter parsedFilter = null;
        QFilter[] parsedFilters = null;
        if (sFilter != null) {
            parsedFilter = QFilter.fromSerializedString(sFilter + "");
            parsedFilters = parsedFilter.recombine();
        }
        for (FilterColumn listFilter : listFilterColumns) {
            CommonFilterColumn commFilter = (CommonFilterColumn) listFilter;
            String field = commFilter.getFieldName();
            // All four org field variants share one setup. Choices are limited to orgs with
            // enabled books and permission.
            if ("org.name".equals(field) || "assetunit.name".equals(field) || "org.number".equals(field) || "org.id".equals(field)) {
                //具体自定义过滤组织字段
                String defaultOrgid = "";
                String orgFilterObjId = (String) paramMap.get("org");//获取下层单据传过来的组织id
                List<Long> linkQueryOrgIds = FaFormUtils.getLinkQueryId(this.getPageCache(), "org", entityName);
                String billFormID = ((FilterContainer) args.getFilterContainerInitEvent().getSource()).getBillFormId();
                List<ComboItem> comboItems = FaPermissionUtils.getAllEnableBookAndPermissionOrgsCombosV2(this.getView().getPageId(), billFormID);//权限过滤之后的具体组织
                commFilter.setComboItems(comboItems);//设置组织
                // Default priority: the explicit "org" parameter, then the first linked-query org
                // id, then FaUtils.getDefaultOrgId over the choices.
                if (null != comboItems && comboItems.size() > 0) {
                    if (orgFilterObjId != null) { //如果存在组织信息
                        defaultOrgid = orgFilterObjId;
                        commFilter.setDefaultValue(defaultOrgid);
                    } else if (linkQueryOrgIds.size() > 0) {
                        List<Object> orgIds = new ArrayList<>(linkQueryOrgIds.size());
                        linkQueryOrgIds.forEach(r -> orgIds.add(r));
                        // In the linked-query case null is what gets cached under "org", even
                        // though the column default is set.
                        defaultOrgid = null;
                        commFilter.setDefaultValue(orgIds.get(0).toString());
                    } else {
                        defaultOrgid = FaUtils.getDefaultOrgId(comboItems);//设置默认组织
                        commFilter.setDefaultValue(defaultOrgid);
                    }
                    this.getPageCache().put("org", defaultOrgid);//缓存PageCache
                    // Before any org search, org values from the passed filter replace the
                    // default. They are concatenated, so a single value 100 becomes "100".
                    if (StringUtils.isEmpty(this.getPageCache().get(IS_CLICK_ORG)) && null != sFilter) {//从下层操作传递“查询卡片”过滤名字不为空
                        String transOrg = Stream.of(parsedFilters).filter(v -> v.getProperty().equalsIgnoreCase("org")).map(v -> v.getValue()).map(Object::toString).reduce("", String::concat);
                        commFilter.setDefaultValue(transOrg);
                    }
                }
            } else if ("finaccountdate".equals(field)) {
                // Each finaccountdate condition in the passed filter becomes a yyyy-MM-dd default.
                // Two conditions give two values, and each value must be a Date.
                if (null != sFilter) {                                 //联查过滤 日期
                    DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                    List finaccountdateDefValue = Stream.of(parsedFilters).filter(v -> v.getProperty().equalsIgnoreCase("finaccountdate")).map(v -> df.format((Date) v.getValue())).collect(Collectors.toList());
                    commFilter.setDefaultValues(finaccountdateDefValue);
                } else { //主页显示默认日期为空,
                    String finaccountdate = (String) paramMap.get("finaccountdate");
                    // The marker value "ismainpage" sets an empty default date.
                    if (StringUtils.isNotEmpty(finaccountdate) && finaccountdate.equals("ismainpage")) {
                        commFilter.setDefaultValue("");
                    }
                }
            } else if ("changedate".equals(field)) {
                String finaccountdate = (String) paramMap.get("finaccountdate");
                if (StringUtils.isNotEmpty(finaccountdate) && finaccountdate.equals("ismainpage")) { //主页显示默认日期为空,
                    commFilter.setDefaultValue("");
                }
            } else if ("depreuse.name".equals(field)) {
                // Priority: linked-query ids as strings, then the "depreuse" parameter, then the
                // passed filter's concatenated depreuse values, then the first combo choice.
                List<Long> linkQueryDepreuseIds = FaFormUtils.getLinkQueryId(this.getPageCache(), "depreuse", entityName);
                if (linkQueryDepreuseIds.size() > 0) {
                    List<Object> depreuseIds = new ArrayList<>(linkQueryDepreuseIds.size());
                    linkQueryDepreuseIds.forEach(r -> depreuseIds.add(String.valueOf(r)));
                    commFilter.setDefaultValues(depreuseIds);
                } else if (paramMap.containsKey("depreuse")) {
                    commFilter.setDefaultValue(paramMap.get("depreuse").toString());
                } else {
                    List<ComboItem> depreuses = commFilter.getComboItems();
                    if (parsedFilters != null) {//联查传递过来的filter
                        String depreUseId = Stream.of(parsedFilters).filter(v -> v.getProperty().equalsIgnoreCase("depreuse")).map(v -> v.getValue()).map(Object::toString).reduce("", String::concat);
                        commFilter.setDefaultValue(depreUseId);
                    } else if (depreuses != null && depreuses.size() > 0) {
                        commFilter.setDefaultValue(depreuses.get(0).getValue());
                    }
                }
            } else if ("billstatus".equals(field)) {
                // Only the first billstatus condition of the passed filter is used.
                if (parsedFilters != null) {
                    List<QFilter> billStatusFilters = Stream.of(parsedFilters)
                            .filter(v -> v.getProperty().equals("billstatus"))
                            .collect(Collectors.toList());
                    if (!billStatusFilters.isEmpty()) {
                        String cp = billStatusFilters.get(0).getCP();
                        String value = billStatusFilters.get(0).getValue().toString();
                        List<Object> defaultVals = new ArrayList<Object>(4);
                        // A "!=" condition selects every other choice: "!=" A with choices A, B, C
                        // gives B and C. Any other operator selects only the equal value.
                        if ("!=".equals(cp)) {
                            commFilter.getComboItems().stream().filter(item -> !item.getValue().equals(value)).forEach(item -> defaultVals.add(item.getValue()));
                        } else {
                            commFilter.getComboItems().stream().filter(item -> item.getValue().equals(value)).forEach(item -> defaultVals.add(item.getValue()));
                        }
                        commFilter.setDefaultValues(defaultVals);
                    }
                }
            }
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        SearchClickEvent searchClickEvent = args.getSearchClickEvent();//点击搜索之后

        // Filter values are grouped by panel kind, and each group is a list of maps.
        Map<String, List<Map<String, List<Object>>>> map = searchClickEvent.getFilterValues();
        List<Map<String, List<Object>>> customlist = map.get("customfilter");//自定义
        List<Map<String, List<Object>>> schemelist = map.get("schemefilter");//折叠
        List<Map<String, List<Object>>> fastlist = map.get("fastfilter");//经典
        // Only the custom filter is inspected. Its FieldName and Value lists are parallel by
        // index, so the value at the org.id position is cached along with the click flag. The
        // scheme and fast branches only return early.
        if (customlist != null) {
            if (customlist.size() == 0)
                return;
            for (int i = 0; i < customlist.size(); i++) {
                Map<String, List<Object>> map1 = customlist.get(i);
                List<Object> listValue = map1.get("Value");
                List<Object> listFieldName = map1.get("FieldName");
                for (int j = 0; j < listFieldName.size(); j++) {
                    if (listFieldName.get(j).equals("org.id")) {
                        String key = (String) listValue.get(j);
                        this.getPageCache().put("org", key);
                        this.getPageCache().put(IS_CLICK_ORG, "yes");
                    }
                }
            }
        } else if (schemelist != null) {
            if (schemelist.size() == 0)
                return;
        } else if (fastlist != null) {
            if (fastlist.size() == 0)
                return;
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
        super.filterContainerBeforeF7Select(e);
        // F7 lookups in the filter panel are restricted by the permission helper for the
        // fa_card_fin form.
        FaFormPermissionUtil.filterContainerBeforeF7SelectV2(e, this.getView().getPageId(), "fa_card_fin");
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        BillShowParameter parameter = e.getParameter();
        // Hands the depreciation-use id cached by setDepreUse to the opened bill as "depreuse". It
        // is null if that id was cleared or never set.
        parameter.setCustomParam("depreuse", this.getPageCache().get("DepreAdjustBillList depreUseId"));
    }
}
