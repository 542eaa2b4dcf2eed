/*
 * The start: does the host's part and no more. Reads a JSON file naming the data to load into the
 * stand-in platform, the current user and the forms to open with the steps to play on each, opens
 * each form as the platform does and prints what it showed.
 *
 *   {"user": 1001, "data": {"<entity>": [{row}, ...]},
 *    "forms": [{"open": "<formId>" | "import": "<entity>", "steps": [...]}]}
 *
 * Steps: {"search": "<control>", "text": "..."}, {"rowClick": n},
 *        {"close": "<formId shown>", "returnType": "<class>", "returnArgs": [...]} or "returnData": ...,
 *        {"select": "<grid>", "rows": [...]}, {"itemClick": "<item>"}, {"answer": "OK|Cancel|Yes|No"},
 *        {"progress": "<bar>"} (ticks while it runs), {"show": "<entry or field>"},
 *        {"hyperlink": "<grid>", "field": "...", "row": n}, {"doubleClick": "<grid>", "field": "...", "row": n},
 *        {"custom": "<event>", "args": "..."}, {"filterSearch": "<panel>", "values": {"customfilter": [...]}},
 *        {"filterF7": "<panel>", "field": "...", "entity": "<entity>"},
 *        {"query": "<entity>", "fields": "..."} (prints the rows the database now holds),
 *        {"selectRows": [...]} (of a list), {"operate": "<operation>"}, {"click": "<button>"},
 *        {"set": "<field>", "value": ..., "row": n}, {"f7": "<field>", "row": n}, {"pick": [ids]} (in the F7
 *        opened last), {"newRow": "<entry>"}, {"importRows": [{bill data}, ...]} (the platform's import of
 *        bills), {"importFile": "template", "rows": [[cells], ...]} (fills the spreadsheet downloaded
 *        last from row 5 on and imports it), {"deleteRow": "<entry>", "row": n}, {"push": "<target
 *        entity>"} (the selected rows), {"user": id} (another user goes on), {"cardRow": "<card
 *        entry>", "row": n} (taps a row), {"focus": "<entry>", "row": n} (selects a row), {"org": id} (the
 *        user works in another org), {"data": {entity: rows}} (another user saves these rows), {"embed":
 *        "<formId>"} (the form shows this one inside it).
 *        A step with "in": "<formId>" plays on the open form of that id this one showed ("<id>/<id>": on
 *        a form that form showed).
 * A form may be opened with "params": {custom parameters}, a bill with "pk": its id, a new bill
 * copied from "copyOf": an id, in the user's org "org", by the user "user" (then the user goes on); a
 * list as form "parent" opens it, with its filters "listFilter": {property: value}.
 */
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.FilterContainer;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.host.FormView;
import kd.bos.host.Store;
import kd.bos.servicehelper.QueryServiceHelper;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class Example {
    public static void main(String[] args) throws Exception {
        // OrderedField keeps JSON keys in file order, so data rows, params, list filters and the
        // echoed steps come out as written.
        JSONObject spec = JSON.parseObject(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8),
                Feature.OrderedField);
        // The user is set before the data loads and stays in force for every form until a form or
        // step changes it.
        RequestContext.get().setCurrUserId(spec.getLongValue("user"));
        if (spec.containsKey("data")) {
            Store.load(spec.getJSONObject("data"));
        }
        for (Object f : spec.getJSONArray("forms")) {
            JSONObject form = (JSONObject) f;
            // Org and user set here are not reset, so they carry over to the forms that follow.
            if (form.containsKey("org")) {
                RequestContext.get().setOrgId(form.getLongValue("org"));
            }
            if (form.containsKey("user")) {
                RequestContext.get().setCurrUserId(form.getLongValue("user"));
            }
            FormView view;
            // "import" wins over "open". Among "open" forms, "copyOf" wins over "pk", and "pk"
            // wins over a plain open.
            if (form.containsKey("import")) {
                System.out.println("== import " + form.getString("import"));
                view = FormView.openImport(form.getString("import"));
            } else {
                System.out.println("== open " + form.getString("open"));
                view = form.containsKey("copyOf") ? FormView.openCopy(form.getString("open"), form.get("copyOf"), form.getJSONObject("params"))
                        : form.containsKey("pk") ? FormView.openBill(form.getString("open"), form.get("pk"))
                        : FormView.open(shown(form));
            }
            // The count of lines already printed, so each step prints only what it added.
            int printed = print(view, 0);
            JSONArray steps = form.getJSONArray("steps");
            // A form without "steps" is only opened and printed.
            for (int i = 0; steps != null && i < steps.size(); i++) {
                JSONObject step = steps.getJSONObject(i);
                String said = step.toString();
                // Long steps are cut: a 250-character step prints its first 200 characters and "
                // ...".
                System.out.println("-- " + (said.length() > 200 ? said.substring(0, 200) + " ..." : said));
                // The top form is kept so that a step with "in" acts on a form it showed, and the
                // next step starts from the top again.
                FormView top = view;
                if (step.containsKey("in")) {
                    for (String id : step.getString("in").split("/")) {
                        view = view.child(id);
                    }
                }
                // The first matching key decides the step, so a step holding two step keys runs
                // only the earlier branch. A missing "row" reads as 0.
                if (step.containsKey("search")) {
                    view.search(step.getString("search"), step.getString("text"));
                } else if (step.containsKey("rowClick")) {
                    view.rowClick(step.getIntValue("rowClick"));
                } else if (step.containsKey("close")) {
                    // What the closing form hands back: returnData as given, or an object built
                    // from returnType and returnArgs.
                    view.close(step.getString("close"), returnData(step));
                } else if (step.containsKey("select")) {
                    view.<EntryGrid>getControl(step.getString("select")).selectRows(step.getObject("rows", int[].class));
                } else if (step.containsKey("itemClick")) {
                    view.itemClick(step.getString("itemClick"));
                } else if (step.containsKey("answer")) {
                    view.answer(step.getString("answer"));
                } else if (step.containsKey("progress")) {
                    ProgressBar bar = view.getControl(step.getString("progress"));
                    // Ticks at most 10 times, and stops sooner once the bar stops running.
                    for (int tick = 0; tick < 10 && bar.isRunning(); tick++) {
                        bar.tick();
                    }
                } else if (step.containsKey("show")) {
                    view.updateView(step.getString("show"));
                } else if (step.containsKey("hyperlink")) {
                    Object grid = view.getControl(step.getString("hyperlink"));
                    // Hyperlinks are played on a bill list or on an entry grid.
                    if (grid instanceof kd.bos.list.BillList) {
                        ((kd.bos.list.BillList) grid).hyperLinkClick(step.getString("field"), step.getIntValue("row"));
                    } else {
                        ((EntryGrid) grid).hyperLinkClick(step.getString("field"), step.getIntValue("row"));
                    }
                } else if (step.containsKey("doubleClick")) {
                    view.<EntryGrid>getControl(step.getString("doubleClick")).cellDoubleClick(step.getString("field"), step.getIntValue("row"));
                } else if (step.containsKey("custom")) {
                    view.customEvent(step.getString("custom"), step.getString("args"));
                } else if (step.containsKey("filterSearch")) {
                    view.<FilterContainer>getControl(step.getString("filterSearch")).search((Map) step.getJSONObject("values"));
                } else if (step.containsKey("filterF7")) {
                    view.<FilterContainer>getControl(step.getString("filterF7")).f7(step.getString("field"), step.getString("entity"));
                } else if (step.containsKey("selectRows")) {
                    view.selectRows(step.getObject("selectRows", int[].class));
                } else if (step.containsKey("operate")) {
                    view.operate(step.getString("operate"));
                } else if (step.containsKey("click") && step.containsKey("row")) {
                    view.click(step.getString("click"), step.getIntValue("row"));
                } else if (step.containsKey("click")) {
                    view.click(step.getString("click"));
                } else if (step.containsKey("importFile")) {
                    // Fills the spreadsheet offered for download last and imports the filled copy.
                    view.importFile(fillTemplate(step.getJSONArray("rows")));
                } else if (step.containsKey("deleteRow")) {
                    view.deleteRow(step.getString("deleteRow"), step.getIntValue("row"));
                } else if (step.containsKey("cardRow")) {
                    view.<kd.bos.form.cardentry.CardEntry>getControl(step.getString("cardRow")).rowClick(step.getIntValue("row"));
                } else if (step.containsKey("focus")) {
                    view.getModel().setEntryCurrentRowIndex(step.getString("focus"), step.getIntValue("row"));
                } else if (step.containsKey("push")) {
                    view.push(step.getString("push"));
                } else if (step.containsKey("data")) {
                    Store.load(step.getJSONObject("data"));
                } else if (step.containsKey("embed")) {
                    kd.bos.form.FormShowParameter embedded = new kd.bos.form.FormShowParameter();
                    embedded.setFormId(step.getString("embed"));
                    view.showForm(embedded);
                } else if (step.containsKey("org")) {
                    RequestContext.get().setOrgId(step.getLongValue("org"));
                } else if (step.containsKey("user")) {
                    RequestContext.get().setCurrUserId(step.getLongValue("user"));
                } else if (step.containsKey("set")) {
                    view.setValue(step.getString("set"), step.get("value"), step.getIntValue("row"));
                } else if (step.containsKey("f7")) {
                    view.f7(step.getString("f7"), step.getIntValue("row"));
                } else if (step.containsKey("pick")) {
                    view.pick(step.getJSONArray("pick").toArray());
                } else if (step.containsKey("newRow")) {
                    view.newRow(step.getString("newRow"));
                } else if (step.containsKey("importRows")) {
                    view.importRows((java.util.List) step.getJSONArray("importRows"));
                } else if (step.containsKey("query")) {
                    for (DynamicObject row : QueryServiceHelper.query(step.getString("query"), step.getString("fields"), null, "id")) {
                        System.out.println("  " + row);
                    }
                } else {
                    // An unknown step ends the whole run.
                    throw new IllegalArgumentException("unknown step " + step);
                }
                view = top;
                // Printing goes on from the top form's count.
                printed = print(view, printed);
            }
        }
    }

    /** The spreadsheet a form offered for download last (its URL). */
    private static String downloaded;

    private static int print(FormView view, int from) {
        for (String line : view.getShown().subList(from, view.getShown().size())) {
            System.out.println(line);
            // Remembers the last offered download for a later "importFile" step.
            if (line.startsWith("client openUrl ")) {
                downloaded = line.substring("client openUrl ".length());
            }
        }
        return view.getShown().size();
    }

    /** The user fills the downloaded spreadsheet: the rows from row 5 on, saved beside it. */
    private static String fillTemplate(JSONArray rows) throws Exception {
        // The remembered URL must be a file URI. Before any download it is null, and the step
        // fails.
        java.nio.file.Path file = Paths.get(new java.net.URI(downloaded));
        // The template is left as it was. The copy goes beside it, e.g. /tmp/t.xlsx becomes
        // /tmp/filled-t.xlsx.
        java.nio.file.Path filled = file.resolveSibling("filled-" + file.getFileName());
        try (org.apache.poi.xssf.usermodel.XSSFWorkbook book = new org.apache.poi.xssf.usermodel.XSSFWorkbook(Files.newInputStream(file));
                java.io.OutputStream out = Files.newOutputStream(filled)) {
            for (int r = 0; r < rows.size(); r++) {
                // Row index 4 is sheet row 5, so the four rows above stay. A row already at that
                // index is replaced.
                org.apache.poi.ss.usermodel.Row row = book.getSheetAt(0).createRow(4 + r);
                for (int c = 0; c < rows.getJSONArray(r).size(); c++) {
                    // Every cell is written as text.
                    row.createCell(c).setCellValue(rows.getJSONArray(r).getString(c));
                }
            }
            book.write(out);
        }
        return filled.toString();
    }

    /** The data a closing form returns: an object of returnType made from returnArgs. */
    private static Object returnData(JSONObject step) throws Exception {
        // Without returnType the value goes back as given, null when absent.
        if (!step.containsKey("returnType")) {
            return step.get("returnData");
        }
        JSONArray args = step.getJSONArray("returnArgs");
        // Takes the first public constructor with as many parameters as returnArgs has. Each
        // argument is converted to that constructor's parameter type.
        for (Constructor<?> c : Class.forName(step.getString("returnType")).getConstructors()) {
            if (c.getParameterCount() == args.size()) {
                Object[] values = new Object[args.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = TypeUtils.cast(args.get(i), c.getParameterTypes()[i], ParserConfig.getGlobalInstance());
                }
                return c.newInstance(values);
            }
        }
        // No constructor of that arity exists.
        throw new IllegalArgumentException("no constructor of " + step.getString("returnType") + " for " + args);
    }

    /** The show parameter of a form the example opens: its params, the form that opens it and that form's list filters. */
    private static kd.bos.form.FormShowParameter shown(JSONObject form) {
        // No "params" means an empty set of custom parameters.
        kd.bos.form.FormShowParameter p = FormView.parameter(form.getString("open"), form.containsKey("params") ? form.getJSONObject("params") : new JSONObject());
        p.setParentFormId(form.getString("parent"));
        JSONObject filters = form.containsKey("listFilter") ? form.getJSONObject("listFilter") : new JSONObject();
        // Each filter is property = value. A form with "listFilter" must open as a list, or the
        // cast fails.
        for (String property : filters.keySet()) {
            ((kd.bos.list.ListShowParameter) p).getListFilterParameter().getQFilters().add(new kd.bos.orm.query.QFilter(property, "=", filters.get(property)));
        }
        return p;
    }
}
