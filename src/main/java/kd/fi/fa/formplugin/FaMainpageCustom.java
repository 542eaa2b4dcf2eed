/*
 * Runs the fixed-asset portal grid page and its initialization guide for the selected accounting
 * org. On new data it caches the user's permitted orgs, picks a default org, shows the main book's
 * use and current period, and opens the guide when that org's main book is not yet status "C".
 * Step 1 asks whether there are multiple books and historical cards, then step 2 counts the
 * records behind each node and sends node maps to the "generalctrl" custom control. Guide progress
 * lives in the "fa" app cache under orgId + ".initguide.status" and is reset when the stored orgId
 * + ".initguide.version" differs from the version field. Node links open modal forms whose close
 * callbacks re-count and mark nodes confirmed, and ending initialization closes the org's main
 * asset book.
 */
package kd.fi.fa.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.pluginnew.GridContainerPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.fa.business.utils.FaBillParamUtils;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaPermissionUtils;
import kd.fi.fa.common.batch.BatchResult;
import kd.fi.fa.common.util.Fa;

/**
 * Listens for tab selection on its own sub tab and on the parent page's tab, and receives close
 * callbacks from the setup and node dialogs it opens.
 */
public class FaMainpageCustom extends GridContainerPlugin implements TabSelectListener, ICloseCallBack {
	/**
	 * Used both as the model field set to 0 or 1 to switch pages and as a key in the status map,
	 * where initStatusCache stores it as true.
	 */
	private static final String STATUS_PAGE = "page";
	/**
	 * Key for the single/multiple book choice in the status map and in the custom params passed to
	 * and returned from the setup form.
	 */
	private static final String STATUS_MULTIBOOK = "multiBook";
	private static final String STATUS_INITCARD = "initcard";
	/**
	 * Page cache key for the comma-joined permitted org ids; afterCreateNewData writes it, and the
	 * org F7 filter reads it.
	 */
	private static final String ORGF7_PAGE_CACHE = "orgF7PageCache";
	/**
	 * Clicking this panel, like "vectorap", opens the setup form in click.
	 */
	private static final String BTN_SETUP = "booktypepanel";

	private static final String ORG = "orgid";
	private static final String DEPREUSE = "depreuseid";// 主账簿对应的用途
	private static final String CURPERIOD = "curperiodid";// 主账簿对应的当前期间
	

	/**
	 * 节点key，节点名
	 */
	private String[][] nodeInfos = {
			{ "fa_assetcategory", ResManager.loadKDString("资产类别", "FaMainpageCustom_0", "fi-fa-formplugin") },
			{ "fa_depremethod", ResManager.loadKDString("折旧方法", "FaMainpageCustom_1", "fi-fa-formplugin") },
			{ "fa_depresystem", ResManager.loadKDString("资产政策", "FaMainpageCustom_2", "fi-fa-formplugin") },
			{ "fa_depreuse", ResManager.loadKDString("折旧用途", "FaMainpageCustom_3", "fi-fa-formplugin") },
			{ "fa_assetbook", ResManager.loadKDString("资产账簿", "FaMainpageCustom_4", "fi-fa-formplugin") },
			{ "fa_changemode", ResManager.loadKDString("变动方式", "FaMainpageCustom_5", "fi-fa-formplugin") },
			{ "fa_storeplace", ResManager.loadKDString("存放地点", "FaMainpageCustom_6", "fi-fa-formplugin") },
			{ "fa_usestatus", ResManager.loadKDString("使用状态", "FaMainpageCustom_7", "fi-fa-formplugin") },
			{ "fa_initcard_real", ResManager.loadKDString("实物卡片初始化", "FaMainpageCustom_8", "fi-fa-formplugin") },
			{ "fa_initcard_fin", ResManager.loadKDString("财务卡片初始化", "FaMainpageCustom_9", "fi-fa-formplugin") },
			{ "node_endinit", ResManager.loadKDString("结束初始化", "FaMainpageCustom_10", "fi-fa-formplugin") } };

	/**
	 * Map last read from the app cache. getStatus keeps returning this instance while it is
	 * non-null, and putStatus changes it in place before writing it back; it is cleared only on a
	 * version change.
	 */
	private Map<String, Boolean> statusCache;
	/**
	 * Compared in getStatus with the version stored for the org, so changing this value discards
	 * that org's saved guide progress the next time its status is read.
	 */
	private Integer version = 3;//版本号，key=initguide.version
	/**
	 * Stored version, read lazily once per plugin instance.
	 */
	private Integer versionCache;
	private static final Log logger = LogFactory.getLog(FaMainpageCustom.class);

	@Override
	public void registerListener(EventObject e) {
		addClickListeners("prev", "next", BTN_SETUP, "vectorap");
		// Items of this toolbar are dispatched by key in itemClick, which walks through the step 1
		// questions.
		addItemClickListeners("toolbarap");
		BasedataEdit orgBd = this.getControl(ORG);
		// Limits the org F7 to the ids cached by afterCreateNewData instead of every org.
		orgBd.addBeforeF7SelectListener((BeforeF7SelectEvent evt) -> {
			List<QFilter> filters = ((ListShowParameter) evt.getFormShowParameter())
					.getListFilterParameter().getQFilters();
			// 在初始化时，只能选择初始化对应的使用权组织（并且有 记录财务 权限），不能看到全量
			String str = this.getPageCache().get(ORGF7_PAGE_CACHE);
			Set<Long> orgIdSet = new HashSet<Long>();
			// The cache is absent when afterCreateNewData found no permitted org and returned
			// early, so the filter id < 0 leaves no positive id to pick.
			if (str != null) {
				// For example, "101,102" becomes the set {101, 102} and the filter becomes id in
				// (101, 102).
				for (String orgId : str.split(",")) {
					orgIdSet.add(Long.valueOf(orgId));
				}
				filters.add(new QFilter("id", "in", orgIdSet));
			} else {
				filters.add(new QFilter("id", "<", 0L));
			}
		});
	}

	/**
	 * 组件初始化
	 */
	@Override
	public void initialize() {
		super.initialize();
		Tab apptabs = this.getView().getControl("_submaintab_");
		// Registering on both this page's "_submaintab_" and the parent page's "tabap" makes
		// tabSelected fire for either one; parentView is null when no parent page is open.
		apptabs.addTabSelectListener(this);
		IFormView parentView = getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId());// 获取主页面
		if (parentView != null) {
			Tab tab = parentView.getControl("tabap");
			tab.addTabSelectListener(this);
		}
	}

	/**
	 * 模型加载完成事件
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Leaf org ids for which the user holds the given permission on this page's entity; they
		// become both the F7 whitelist and the candidates for the default org.
		List<Long> orgList = FaPermissionUtils.getPermissionLeafOrgIdsV2(getView().getPageId(), getView().getEntityId(),
				"47150e89000000ac", "10");
		// With no permitted org, the org field is locked and "inited" is set to true before
		// returning, so no org id is cached, the F7 shows nothing, and no guide is loaded.
		if (orgList.size() == 0) {
			this.getView().setEnable(false, ORG);
			this.getModel().setValue("inited", true);
			return;
		}
		// Written before the org value is set, so the F7 filter is ready as soon as the field can
		// be used.
		this.getPageCache().put(ORGF7_PAGE_CACHE, Fa.join(orgList, ","));
		Long org = FaPermissionUtils.getDefaultAcctOrg(orgList);
		IDataModel model = this.getModel();
		model.setValue(ORG, org);
		// 添加主用途、当前期间
		showMainBookInfo(org);
		// 是否显示初始化页面
		boolean showInitPage = FaBillParamUtils.getBooleanValue(null, null, null, "fa_mainpage_init_param");
		// Kept as a string in the page cache so that initGuidePanel can read it again when a later
		// org change re-runs the guide.
		this.getPageCache().put("showInitPage", String.valueOf(showInitPage));
		// 结束初始化后，repeat载入的话，会走到这里。此时需要判断是不是已经初始化
		boolean inited = this.isInited(org);
		// isInited also writes the "inited" model field, so the guide is built only for an org
		// whose main book is not yet closed.
		if (!inited) {
			initGuidePanel();
		}
	}

	/**
	 * 载入初始化面板
	 */
	private void initGuidePanel() {
		// A missing cache entry parses as false and hides the whole guide panel.
		boolean showInitPage = Boolean.parseBoolean(getPageCache().get("showInitPage"));
		if (showInitPage) {
			Map<String, Boolean> status = getStatus();
			// A null map means no guide has been started for this org, or a version change
			// discarded it, so step 1 starts from its first prompt.
			if (status == null) {
				this.getView().setVisible(true, "step1", "begininit");
				((Label) this.getControl("tips_11"))
						.setText(ResManager.loadKDString("在使用应用前，需要进行初始化，让小K帮您一起完成这项工作吧！",
								"FaMainpageCustom_11", "fi-fa-formplugin", new Object[0]));
				// These buttons are revealed one pair at a time by itemClick: begininit, then the
				// book choice, then the card choice.
				this.getView().setVisible(false, "step2", "btnonebook", "btnmultibook", "noinitcard", "hasinitcard");
				this.getModel().setValue(STATUS_PAGE, 0);
			} else {
				this.getView().setVisible(false, "step1");
				this.getView().setVisible(true, "step2");
				// 根据是否多账簿，减少节点
				boolean multiBook = isMultiBook();
				// The hidden-node count follows the choices: one for fa_depreuse when there is a
				// single book, and two for the card nodes when there are no historical cards.
				int minus = multiBook == true ? 0 : 1;
				// 根据是否录入了历史卡片，减少节点
				boolean hasinitcard = getStatus(STATUS_INITCARD);
				minus += hasinitcard == true ? 0 : 2;
				// With 11 node entries, multiple books with cards gives 11 - 0 - 1 = 10, and a
				// single book without cards gives 11 - 3 - 1 = 7.
				setCustomCtrlProp("itemcount", nodeInfos.length - minus - 1);
				refreshStep2Page();
			}
		} else {
			this.getView().setVisible(false, "initguidepanel");
		}
	}

	/**
	 * 初始化节点
	 */
	private Map refreshNode(String key, String label, boolean lock, String dataStatus, boolean visible,
			boolean confirmed, int dataCount) {
		// Builds the plain map for one node that refreshStep2Page collects into the "refreshNodes"
		// list for the custom control.
		HashMap mData = new HashMap();
		mData.put("nodeKey", key);
		mData.put("label", label);// 节点名称
		mData.put("lock", lock);// 节点是否锁定
		mData.put("dataStatus", dataStatus);// 节点数据状态(0：无初始化数据  1：有初始化数据)
		mData.put("visible", visible);// 节点是否可见
		mData.put("confirmed", confirmed);// 节点是否已确认查看
		mData.put("dataCount", dataCount);// 节点的数据量
		return mData;
	}

	/**
	 * 设置数据
	 */
	private void setCustomCtrlProp(Map data) {
		// Merges into the control's current client view state, so a property sent earlier, such as
		// itemcount, is kept when refreshNodes is sent later; a null state starts an empty map.
		CustomControl node = this.getView().getControl("generalctrl");
		IClientViewProxy proxy = node.getView().getService(IClientViewProxy.class);
		Map viewData = (Map) proxy.getViewState(node.getKey());
		if (viewData == null) {
			viewData = new HashMap();
		}
		viewData.putAll(data);
		node.setData(viewData);
	}

	/**
	 * Wraps a single property in a map so that it goes through the same merge.
	 */
	private void setCustomCtrlProp(String prop, Object value) {
		Map data = new HashMap();
		data.put(prop, value);
		setCustomCtrlProp(data);
	}

	@Override
	public void customEvent(CustomEventArgs e) {
		String eventArgsStr = e.getEventArgs();
		// Only events whose JSON carries initGuideEvent belong to the guide; every other custom
		// event is ignored.
		Map eventArgs = Fa.jsonToObj(eventArgsStr, Map.class);
		Object initGuideEvent = eventArgs.get("initGuideEvent");
		if (initGuideEvent == null) {
			return;
		}
		Object type = eventArgs.get("type");
		// Each guide event must carry nodeKey, because toString is called on it directly.
		String entityName = eventArgs.get("nodeKey").toString();
		if ("clicklink".equals(type)) {// 点击节点链接事件
			if ("node_endinit".equals(entityName)) {
				// Collects the names of all non-final nodes that getConfirmed reports as
				// unconfirmed, joined with "、"; hidden nodes count as confirmed, so they never
				// appear here.
				String msg = Stream.of(nodeInfos).filter(v -> !v[0].equals("node_endinit") && !getConfirmed(v[0]))
						.map(v -> v[1]).collect(Collectors.joining("、"));
				// An empty list ends initialization at once; otherwise a Yes/No confirm with
				// callback id "endinit" lets confirmCallBack decide.
				if (msg != null && msg.length() > 0) {
					this.getView().showConfirm(
							ResManager.loadKDString("以下项目尚未设置/查看，是否确认结束初始化？", "FaMainpageCustom_12",
									"fi-fa-formplugin", new Object[0]),
							msg, MessageBoxOptions.YesNo, ConfirmTypes.Default,
							new ConfirmCallBackListener("endinit", this));
				} else {
					endInit();
				}
			} else {
				String dataStatus = (String) eventArgs.get("dataStatus");
				// The client's top-window outer size, which handleLinkClick uses to size the
				// dialog to 80 percent.
				int width = (Integer) eventArgs.get("top.outerWidth");
				int height = (Integer) eventArgs.get("top.outerHeight");
				handleLinkClick(entityName, dataStatus, width, height);
			}
		}
	}

	/**
	 * 确认回调
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		String callBackId = messageBoxClosedEvent.getCallBackId();
		// Only the "endinit" confirm is handled, and only a Yes answer ends initialization.
		if ("endinit".equals(callBackId)) {
			MessageBoxResult result = messageBoxClosedEvent.getResult();
			if (MessageBoxResult.Yes.equals(result)) {
				endInit();
			}
		}
	}

	/**
	 * 结束初始化
	 */
	private void endInit() {
		// For fa_assetbook, getNodeFilter always returns an org filter, so the query looks for the
		// main book of the selected org.
		QFilter filter = getNodeFilter("fa_assetbook");
		DynamicObject assetBook = QueryServiceHelper.queryOne("fa_assetbook", "id",
				filter == null ? null : filter.and("ismainbook", "=", true).toArray());
		if (assetBook == null) {
			throw new KDBizException(ResManager.loadKDString("未找到对应的资产账簿。", "FaMainpageCustom_13", "fi-fa-formplugin"));
		}
		Object assetBookPK = assetBook.get("id");
		// Closes initialization for that one book; on failure the message lists details by book
		// name and no guide state changes.
		BatchResult<DynamicObject, Void> batchResult = FaAssetBookListPlugin.closeInitAssetBook(new Object[] { assetBookPK });
		if (batchResult.hasFailure()) {
			this.getView()
					.showMessage(
							batchResult.getMessage(ResManager.loadKDString("结束初始化", "FaMainpageCustom_10",
									"fi-fa-formplugin", new Object[0])),
							batchResult.getDetailMessage(v -> v.getString("name")), MessageTypes.Default);
		} else {
			// On success, "inited" and page 0 leave the guide, and the org's status entry is
			// deleted so that any later guide starts again at step 1.
			this.getModel().setValue("inited", true);
			this.getModel().setValue(STATUS_PAGE, 0);
			removeStatus();
		}
	}

	/**
	 * Defines which records count as data for each node: base-data scoped to the org (with enable
	 * = true for category, store place and use status), id != 0 for depreciation use and method,
	 * and org = orgId for books and cards. It returns null for node_endinit and any other key.
	 */
	private QFilter getNodeFilter(String entityName) {
		long orgId = getOrgId();
		if ("fa_assetcategory".equalsIgnoreCase(entityName)) {
			QFilter filter = BaseDataServiceHelper.getBaseDataFilter(entityName, orgId);
			filter = filter.and("enable", "=", true);
			return filter;
		} else if ("fa_depreuse".equalsIgnoreCase(entityName)) {
			return new QFilter("id", "!=", 0L);
		} else if ("fa_depremethod".equalsIgnoreCase(entityName)) {
			return new QFilter("id", "!=", 0L);
		} else if ("fa_depresystem".equalsIgnoreCase(entityName)) {
			return BaseDataServiceHelper.getBaseDataFilter(entityName, orgId);
		} else if ("fa_assetbook".equalsIgnoreCase(entityName)) {
			return new QFilter("org", "=", orgId);
		} else if ("fa_changemode".equalsIgnoreCase(entityName)) {
			return BaseDataServiceHelper.getBaseDataFilter(entityName, orgId);
		} else if ("fa_storeplace".equalsIgnoreCase(entityName)) {
			QFilter filter = BaseDataServiceHelper.getBaseDataFilter(entityName, orgId);
			filter = filter.and("enable", "=", true);
			return filter;
		} else if ("fa_usestatus".equalsIgnoreCase(entityName)) {
			QFilter filter = BaseDataServiceHelper.getBaseDataFilter(entityName, orgId);
			filter = filter.and("enable", "=", true);
			return filter;
		} else if ("fa_initcard_real".equalsIgnoreCase(entityName)) {
			return new QFilter("org", "=", orgId);
		} else if ("fa_initcard_fin".equalsIgnoreCase(entityName)) {
			return new QFilter("org", "=", orgId);
		} else {
			return null;
		}
	}

	/**
	 * 刷新步骤2页面
	 */
	private void refreshStep2Page() {
		// 标记上一级节点是否锁定
		boolean lockDepreSystem = false, lockBook = false, lockRCard = false, lockFCard = false, lockEndInit = false;
		// One map for each node in nodeInfos order, with the end node added last.
		List<Map> nodeInitDatas = new ArrayList<Map>(nodeInfos.length);
		// Stops before the last entry, node_endinit, whose lock depends on every count gathered
		// here.
		for (int index = 0; index < nodeInfos.length - 1; index++) {
			String[] nodeInfo = nodeInfos[index];
			String entityName = nodeInfo[0];
			QFilter qFilter = getNodeFilter(entityName);
			if (qFilter == null) {
				return;// 这里理论上不会执行到
			}
			// The count is the size of the id query, so every matching id row is loaded.
			int count = QueryServiceHelper.query(entityName, "id", qFilter.toArray()).size();
			// Any empty counted node locks ending initialization; the card nodes count only when
			// historical cards were chosen, but fa_depreuse counts even when it is hidden. For
			// example, a single book with no cards and no enabled store place locks the end node.
			if (getStatus(STATUS_INITCARD) == true || !Arrays.asList("fa_initcard_real", "fa_initcard_fin").contains(entityName)) {
				lockEndInit = lockEndInit || count == 0;//eg:只要存在未进行初始化的节点，都不允许确认
			}
			// The locks form a chain that relies on nodeInfos order: an empty category locks
			// policy and use; an empty policy or use locks the book; an empty change mode, store
			// place or use status locks real cards; an empty book or real cards locks financial
			// cards.
			boolean lock = false, visible = true;
			if (entityName.equals("fa_assetcategory")) {
				lockDepreSystem = count == 0;
			} else if (entityName.equals("fa_depresystem")) {
				lock = lockDepreSystem;
				lockBook = count == 0;
			} else if (entityName.equals("fa_depreuse")) {
				lock = lockDepreSystem;
				visible = isMultiBook();
				lockBook = lockBook || count == 0;
			} else if (entityName.equals("fa_assetbook")) {
				lock = lockBook;
				lockFCard = count == 0;
			} else if (Arrays.asList("fa_changemode", "fa_storeplace", "fa_usestatus").contains(entityName)) {
				lockRCard = lockRCard || count == 0;
			} else if (entityName.equals("fa_initcard_real")) {
				lock = lockRCard;
				visible = getStatus(STATUS_INITCARD);
				lockFCard = lockFCard || count == 0;
			} else if (entityName.equals("fa_initcard_fin")) {
				lock = lockFCard;
				visible = getStatus(STATUS_INITCARD);
			}
			// "0" tells handleLinkClick that the node has no record yet.
			String dataStatus = count > 0 ? "1" : "0";
			boolean confirmed = getConfirmed(entityName);
			nodeInitDatas.add(refreshNode(entityName, nodeInfo[1], lock, dataStatus, visible, confirmed, count));
		}
		String[] endInitNodeInfo = nodeInfos[nodeInfos.length - 1];
		boolean lock = lockEndInit;// 是否锁定
		// The end node is always visible, never confirmed and has a count of 0; only its lock
		// changes.
		nodeInitDatas.add(refreshNode(endInitNodeInfo[0], endInitNodeInfo[1], lock, "0", true, false, 0));
		setCustomCtrlProp("refreshNodes", nodeInitDatas);
		// Page 1 switches the model to the step 2 view after the nodes are sent.
		this.getModel().setValue(STATUS_PAGE, 1);
	}

	/**
	 * 组件的点击事件，注册的按需触发
	 */
	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		// Both the setup panel and "vectorap" open the setup form with the current choices, and
		// closedCallBack applies what it returns.
		if (BTN_SETUP.equals(key) || "vectorap".equals(key)) {
			boolean multiBook = isMultiBook();
			boolean hasinitcard = getStatus(STATUS_INITCARD);
			FormShowParameter parameter = new FormShowParameter();
			parameter.setFormId("fa_initguide_setup");
			parameter.setCaption(
					ResManager.loadKDString("设置", "FaMainpageCustom_14", "fi-fa-formplugin", new Object[0]));
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			parameter.setCloseCallBack(new CloseCallBack(this, "fa_initguide_setup"));
			Map<String, Object> result = new HashMap<String, Object>();
			result.put(STATUS_MULTIBOOK, multiBook);
			result.put(STATUS_INITCARD, hasinitcard);
			parameter.setCustomParams(result);
			this.getView().showForm(parameter);
		}
	}

	/**
	 * 判断是否多账簿
	 */
	private boolean isMultiBook() {
		return getStatus(STATUS_MULTIBOOK);
	}

	/**
	 * 处理链接点击事件
	 */
	private void handleLinkClick(String entityName, String dataStatus, int width, int height) {
		FormShowParameter parameter = null;
		long orgId = getOrgId();
		// Real-card initialization needs an asset org: either the org itself has fisasset set, or
		// getToOrg returns a delegated asset org for it; 0 means neither, so the link is refused.
		if (entityName.equals("fa_initcard_real")) {
			// 处理其他类型的核算组织：必须设置委托资产组织
			DynamicObject org = QueryServiceHelper.queryOne("bos_org", "fisasset",
					new QFilter("id", "=", orgId).toArray());
			boolean isAsset = org.getBoolean("fisasset");
			long assetOrgId = 0;
			if (!isAsset) {
				assetOrgId = OrgUnitServiceHelper.getToOrg("10", "09", orgId, true);
			} else {
				assetOrgId = orgId;
			}
			if (assetOrgId == 0L) {
				throw new KDBizException(
						ResManager.loadKDString("请先将该核算组织设置为资产组织，或者设置委托资产组织。", "FaMainpageCustom_15",
								"fi-fa-formplugin", new Object[0]));
			}
		}

		// The flat entities open in "bos_list" and the others, such as category and store place,
		// open in "fa_base_tree"; the two card entities are always opened as lists.
		boolean notTree = Arrays.asList("fa_depreuse", "fa_depremethod", "fa_depresystem", "fa_assetbook", "fa_initcard_real",
				"fa_initcard_fin").indexOf(entityName) >= 0;
		boolean notEdit = Arrays.asList("fa_initcard_real", "fa_initcard_fin").indexOf(entityName) >= 0;
		// A flat, non-card node with no data opens its own form to create the first record; for
		// example, fa_assetbook with "0" opens fa_assetbook directly, while fa_assetcategory with
		// "0" still opens the tree list.
		if (dataStatus.equals("0") && notTree && !notEdit) {
			parameter = new BaseShowParameter();
			parameter.setFormId(entityName);
		} else {
			parameter = new ListShowParameter();
			if (notTree) {
				parameter.setFormId("bos_list");
			} else {
				parameter.setFormId("fa_base_tree");
			}
			((ListShowParameter) parameter).setBillFormId(entityName);
			// 设置弹窗大小和居中
			StyleCss css = new StyleCss();
			// The numbers are doubles turned into strings; a 1600 x 900 window gives "1280.0" and
			// "720.0".
			css.setWidth(width * 0.8 + "");
			css.setHeight(height * 0.8 + "");
			parameter.getOpenStyle().setInlineStyleCss(css);
			// 初始化状态时，固定使用核算组织对应的过滤条件
			// 传递到列表中：自身的过滤条件+initguide.orgId+appendedFilter
			QFilter qFilter = getNodeFilter(entityName);
			if (qFilter != null) {
				// The list receives the same filter that produced the node's count, so what the
				// user sees matches the count.
				parameter.setCustomParam("appendedFilter", qFilter.toSerializedString());
			}
		}
		// Both the single form and the list receive the org id under this key.
		parameter.setCustomParam("initGuide.orgId", orgId);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setParentFormId("fa_mainpage_grid");
		// The action id is this view's entity id, so in closedCallBack any action other than
		// "fa_initguide_setup" is handled as a node dialog closing.
		parameter.setCloseCallBack(new CloseCallBack(this, this.getView().getEntityId()));
		// Remembers which node was opened so that closedCallBack can re-count it.
		this.getPageCache().put("entityName", entityName);
		this.getView().showForm(parameter);
	}

	/**
	 * 关闭弹窗回调
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);

		String actionId = closedCallBackEvent.getActionId();
		if ("fa_initguide_setup".equalsIgnoreCase(actionId)) {
			// Null return data, for example when setup closes without a result, leaves every
			// choice unchanged.
			Map<String, Boolean> result = (Map<String, Boolean>) closedCallBackEvent.getReturnData();
			if (result != null) {
				boolean multiBook = result.get(STATUS_MULTIBOOK);
				boolean hasinitcard = result.get(STATUS_INITCARD);
				// Same item count as in itemClick: a single book hides one node and no historical
				// cards hide two.
				int minus = !multiBook ? 1 : 0;
				minus += hasinitcard == true ? 0 : 2;
				setCustomCtrlProp("itemcount", nodeInfos.length - minus - 1);
				putStatus(STATUS_MULTIBOOK, multiBook);
				putStatus(STATUS_INITCARD, hasinitcard);
				refreshStep2Page();
			}
		} else {
			// The entry is removed before re-counting so that a later close with no node opened
			// does not re-handle it.
			String entityName = this.getPageCache().get("entityName");
			if (entityName != null) {
				this.getPageCache().remove("entityName");
				QFilter qFilter = getNodeFilter(entityName);
				if (qFilter != null) {
					int count = QueryServiceHelper.query(entityName, "id", qFilter.toArray()).size();
					// Confirmation follows the data, not the visit: closing a node whose count is
					// 0 stores false even after the user looked at it.
					boolean confirmed = count > 0;
					putStatus(entityName, confirmed);//节点id，确认状态
				}
				refreshStep2Page();
			}
		}
	}

	/**
	 * 工具条的点击事件，按钮级别的注册
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		String key = evt.getItemKey();
		// Step 1 runs as a sequence: begininit reveals the book choice, that choice reveals the
		// card choice, and the card choice moves to step 2.
		if ("begininit".equals(key)) {
			this.getView().setVisible(true, "btnonebook", "btnmultibook");
			this.getView().setVisible(false, "begininit");
			((Label) this.getControl("tips_11"))
					.setText(ResManager.loadKDString("请告诉小K，您的设置是？", "FaMainpageCustom_16", "fi-fa-formplugin", new Object[0]));
		} else if ("btnonebook".equals(key) || "btnmultibook".equals(key)) {
			boolean multibook = "btnmultibook".equals(key);
			this.getView().setVisible(false, "btnonebook", "btnmultibook");
			this.getView().setVisible(true, "noinitcard", "hasinitcard");
			((Label) this.getControl("tips_11"))
					.setText(ResManager.loadKDString("请告诉小K，您是否有需要导入的历史卡片？", "FaMainpageCustom_17", "fi-fa-formplugin", new Object[0]));
			// The map is created fresh at the book choice, replacing any earlier progress for this
			// org, and is saved before putStatus writes into it.
			initStatusCache();
			putStatus(STATUS_MULTIBOOK, multibook);
		} else if ("noinitcard".equals(key) || "hasinitcard".equals(key)) {
			this.getView().setVisible(false, "step1");
			this.getView().setVisible(true, "step2");
			boolean hasinitcard = "hasinitcard".equals(key);
			// The book choice stored one click earlier decides whether fa_depreuse is counted.
			int minus = getStatus(STATUS_MULTIBOOK) == true ? 0 : 1;
			minus += hasinitcard == true ? 0 : 2;
			setCustomCtrlProp("itemcount", nodeInfos.length - minus - 1);
			putStatus(STATUS_INITCARD, hasinitcard);
			refreshStep2Page();
		}
	}

	/**
	 * 初始化缓存
	 */
	private void initStatusCache() {
		// Every node starts unconfirmed; the page entry is true here and is separate from the
		// model's page field.
		Map<String, Boolean> status = new HashMap<String, Boolean>();
		status.put(STATUS_PAGE, true);
		status.put(STATUS_MULTIBOOK, false);
		status.put(STATUS_INITCARD, false);
		status.put("fa_assetcategory", false);
		status.put("fa_depremethod", false);
		status.put("fa_depresystem", false);
		status.put("fa_depreuse", false);
		status.put("fa_assetbook", false);
		status.put("fa_changemode", false);
		status.put("fa_storeplace", false);
		status.put("fa_usestatus", false);
		status.put("fa_initcard_real", false);
		status.put("fa_initcard_fin", false);
		status.put("node_endinit", false);//节点id，false-判断是否已结束初始化
		saveStatus(status);
	}

	/**
	 * 删除状态缓存
	 */
	private void removeStatus() {
		// Only the status entry is removed; the version entry stays, so the next read finds a
		// matching version and a null status.
		long orgId = getOrgId();
		IAppCache iAppCache = AppCache.get("fa");
		iAppCache.remove(orgId + ".initguide.status");
	}

	/**
	 * 保存状态缓存
	 */
	private void saveStatus(Map<String, Boolean> status) {
		long orgId = getOrgId();
		IAppCache iAppCache = AppCache.get("fa");
		// Replaces the whole status map for the org held in the model at the time of the call.
		iAppCache.put(orgId + ".initguide.status", status);
	}

	protected long getOrgId() {
		IDataModel model = this.getModel();
		// The value is a DynamicObject once the field is bound, or otherwise a raw id; a null
		// value gives 0, which then appears in the cache keys as "0.initguide.status".
		Object org = model.getValue(ORG);
		if (org == null) {
			return 0L;
		}
		long orgId = 0;
		if (org instanceof DynamicObject) {
			orgId = ((DynamicObject) org).getLong("id");
		} else {
			// The raw value must be a Long for this unboxing cast.
			orgId = (long) org;
		}
		return orgId;
	}

	/**
	 * 获取所有的状态缓存
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Boolean> getStatus() {
		long orgId = getOrgId();
		IAppCache iAppCache = AppCache.get("fa");
		// On the first read with no stored version, the current version is written. For example, a
		// stored 2 against version 3 removes the status entry, stores 3 and clears statusCache, so
		// null is returned and step 1 shows again.
		if (versionCache == null) {
			versionCache = iAppCache.get(orgId + ".initguide.version", Integer.class);
		}
		if (versionCache == null) {
			versionCache = version;
			iAppCache.put(orgId + ".initguide.version", versionCache);
		}
		boolean versionChanged = !version.equals(versionCache);
		if (versionChanged) {
			iAppCache.remove(orgId + ".initguide.status");
			versionCache = version;
			iAppCache.put(orgId + ".initguide.version", versionCache);
			statusCache = null;
		}
		// The map is read only while statusCache is null; afterwards the same instance is
		// returned.
		if (statusCache == null) {
			statusCache = iAppCache.get(orgId + ".initguide.status", Map.class);
		}
		return statusCache;
	}

	/**
	 * 获取单个的状态缓存
	 */
	private boolean getStatus(String key) {
		// Unboxes the stored flag, so the key must be present in the map.
		return this.getStatus().get(key);
	}

	/**
	 * 更新单个的状态缓存
	 */
	private void putStatus(String key, boolean value) {
		Map<String, Boolean> cache = getStatus();
		// The shared instance is changed, then the whole map is written back under the current
		// org's key.
		cache.put(key, value);
		long orgId = getOrgId();
		IAppCache iAppCache = AppCache.get("fa");
		iAppCache.put(orgId + ".initguide.status", cache);
	}

	private boolean getConfirmed(String entityName) {
		// Nodes hidden by the setup choices count as confirmed: fa_depreuse when there is a single
		// book, and both card nodes when there are no historical cards.
		if (isMultiBook() == false && entityName.equals("fa_depreuse")) {
			return true;
		}
		if (getStatus(STATUS_INITCARD) == false
				&& Arrays.asList("fa_initcard_real", "fa_initcard_fin").contains(entityName)) {
			return true;
		}
		return getStatus(entityName);
	}

	/**
	 * 判断是否已初始化
	 */
	protected boolean isInited(Object orgId) {
		// The org counts as initialized when its main asset book has status "C"; the result is
		// also written to the "inited" field as a side effect.
		QFilter[] qFilters = { new QFilter("ismainbook", "=", true), new QFilter("org", "=", orgId),
				new QFilter("status", "=", "C") };
		boolean inited = QueryServiceHelper.exists("fa_assetbook", qFilters);
		this.getModel().setValue("inited", inited);
		return inited;
	}

	/**
	 * 组件中的页签切换事件
	 */
	@Override
	public void tabSelected(TabSelectEvent e) {
		String key = e.getTabKey();
		// Returning to "appmiantab" reloads the main book info for the current org; both tabs then
		// refresh the grid.
		if(key.equals("appmiantab")){
			showMainBookInfo(getOrgId());
		}
		if (key.equals("appmiantab") || key.equals("tabpageap")) {
			refreshView();
		}
	}

	private void refreshView() {
		IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
		Map<String, Object> dataMap = new HashMap<String, Object>();
		// Calls the client-side "trigger" method of "gridcontainerap" with an empty argument map.
		proxy.invokeControlMethod("gridcontainerap", "trigger", new Object[] { dataMap });
	}

	/**
	 * Set only while the old org is being restored, so that the resulting propertyChanged call
	 * returns at once.
	 */
	private boolean notRecur = false;

	/**
	 * 属性变化事件
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		//必须先判断递归变量
		if (notRecur) {
			return;
		}
		if (ORG.equalsIgnoreCase(name)) {
			// Clearing the org is undone by writing back the old value; the guard stops that write
			// from re-entering, and the early return skips refreshView.
			Object newValue = e.getChangeSet()[0].getNewValue();
			if (newValue == null) {
				notRecur = true;
				this.getModel().setValue(ORG, e.getChangeSet()[0].getOldValue());
				notRecur = false;
				return;
			}
			DynamicObject org = (DynamicObject) newValue;
			// Re-evaluates the guide for the new org: an initialized org goes to page 0, and any
			// other org rebuilds the guide panel from its own status.
			boolean inited = this.isInited(org.getPkValue());
			if (inited) {// 如果初始化页面是显示的，退到其他页面
				this.getModel().setValue(STATUS_PAGE, 0);
			} else {// 需要重新刷一下
				initGuidePanel();
			}

			Object orgid = org.getPkValue();
			// The primary key is cast to Long before it is passed as a long.
			showMainBookInfo((Long) orgid);

		}
		// Every other property change, as well as an org change, also refreshes the grid.
		refreshView();
	}
	/**
	 * 显示主账簿、当前期间
	 * @param orgid
	 */
	private void showMainBookInfo(long orgid) {
		IDataModel model = this.getModel();
		// Only a main book with status "C" shows its depreciation use and current period ids;
		// otherwise both fields are hidden and their values are left as they are.
		DynamicObject mainBook = FaBizUtils.getAsstBookByOrg(orgid);
		//已初始化
		if(mainBook != null && mainBook.getString("status").equalsIgnoreCase("C")){
			this.getView().setVisible(true, DEPREUSE);
			this.getView().setVisible(true, CURPERIOD);
			model.setValue(DEPREUSE, mainBook.getLong("depreuse"));
			model.setValue(CURPERIOD, mainBook.getLong("curperiod"));
		}else{
			this.getView().setVisible(false, DEPREUSE);
			this.getView().setVisible(false, CURPERIOD);
		}
		// Pushes both fields to the client after the visibility or value change.
		this.getView().updateView(DEPREUSE);
		this.getView().updateView(CURPERIOD);
	}

}
