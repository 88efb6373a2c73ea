/*
 * Builds the list of pages for a dialog panel or a named definition, recursing through collapsible
 * panels. The expected order is createPages, then inflateAll, then removeMergedPages, because
 * merging compares the inflated views. Pages get the ECU signature, and their name or orientation,
 * through package-private setters.
 */
package com.elleren.tuningui.pages;

import android.content.Context;

import com.elleren.ElleRenApplication;
import com.elleren.dialog3.DialogContainer;
import com.elleren.dialog3.DialogMember;
import com.elleren.dialog3.DialogPanel;
import com.elleren.dialog3.TableRefItem;
import com.elleren.ecu.Controller;
import com.elleren.ecu.definition.GaugeDefinition;
import com.elleren.ecu.definition.TableDefinition;
import com.elleren.ecu.definition.ViewDefinition;

import java.util.ArrayList;
import java.util.List;

public class PageFactory
{

    /**
     * Utility to inflate all pages that should be inflated.
     */
    public static void inflateAll(List<UiPage> pages, int availableW, int availableH, Context context)
    {
        for (UiPage page : pages)
        {
            if (page.shouldInflate())
            {
                page.inflateView(availableW, availableH, context);
            }
        }
    }

    /**
     * With no container given, a panel is looked up by methodName and sourceId. A non-collapsible
     * panel yields one FormPage. A collapsible one recurses for each TableRefItem, passing the
     * panel title as name and the item's position as orientation. With no panel found, methodName
     * is matched against four kinds of definition, and every match adds pages.
     */
    public static List<UiPage> createPages(String ecuSignature, DialogContainer container, String methodName, String sourceId, String name, TableRefItem.Position orientation)
    {

        List<UiPage> pageList = new ArrayList<UiPage>();
        Controller defController = ElleRenApplication.getCurrentProject().getECUDefinitionProvider().getEcu(ecuSignature);
        if (container == null)
        {
            container = defController.getDialogRegistry().findPanel(methodName, sourceId);
        }

        if (container != null)
        {
            // Either table or a form
            if (!container.isCollapsible())
            {
                FormPage page = new FormPage();
                page.setEcuSignature(ecuSignature);
                // The cast assumes every non-collapsible container is a DialogPanel. This FormPage
                // gets an orientation but no name.
                page.setEntry((DialogPanel) container);
                page.setOrientation(orientation);
                pageList.add(page);
            }
            else
            {
                for (DialogMember dm : container.getMembers())
                {
                    if (dm instanceof TableRefItem)
                    {
                        TableRefItem refDef = (TableRefItem) dm;
                        Controller def = ElleRenApplication.getCurrentProject()
                                .getECUDefinitionProvider()
                                .getEcu(ecuSignature);
                        // If getTable returns null, the recursive call repeats the panel lookup
                        // using the item's name, and falls back to the definition lookups if that
                        // also fails.
                        DialogContainer table = refDef.getTable(def, sourceId);
                        pageList.addAll(createPages(ecuSignature,
                                                             table,
                                                             refDef.getName(),
                                                             sourceId,
                                                             container.getTitle(),
                                                             refDef.getPosition()));
                    }
                }
            }
        }
        else
        {
            ViewDefinition view = defController.findViewDefinition(methodName);
            // A table matched by name becomes a TablePage, while one matched by title becomes a
            // TableFormPage. A name matching both adds two pages.
            TableDefinition tableDiag = defController.findTableByName(methodName);
            final TableDefinition tableDef = defController.findTableByTitle(methodName);
            GaugeDefinition labels = defController.findGaugeDefinition(methodName);
            if (view != null)
            {
                IndicatorPage page = new IndicatorPage();
                page.setSource(view);
                page.setEcuSignature(ecuSignature);
                page.setName(name);
                pageList.add(page);
            }
            if (tableDiag != null)
            {
                TablePage page = new TablePage();
                page.setTableSource(tableDiag);
                page.setEcuSignature(ecuSignature);
                page.setName(name);
                pageList.add(page);
            }
            if (tableDef != null)
            {
                TableFormPage page = new TableFormPage();
                page.setTableSource(tableDef);
                page.setEcuSignature(ecuSignature);
                page.setName(name);
                pageList.add(page);
            }
            if (labels != null)
            {
                List<String> names = labels.getLabels();
                int i = 0;
                // Adds one LabelPage per label, with i as its position in the list. These pages
                // are named by methodName rather than name.
                for (String n : names)
                {
                    LabelPage page = new LabelPage();
                    page.setLabelSource(labels);
                    page.setEcuSignature(ecuSignature);
                    page.setName(methodName);
                    page.setIndex(i++);
                    pageList.add(page);
                }
            }
        }
        return pageList;
    }

    /**
     * Walks the list while keeping a merge target. A page that does not inflate clears the target,
     * so merges only join consecutive inflated pages. A merged page is removed and the target
     * stays, so several pages can fold into one. Example: formA(NORTH), formB(SOUTH), table,
     * formD(NORTH) becomes formA (with formB merged), table, formD. The target also moves on when
     * mergeWith fails or either page has a non-north/south orientation.
     */
    public static void removeMergedPages(List<UiPage> pageList)
    {
        List<UiPage> pagesToRemove = new ArrayList<UiPage>();

        UiPage mergeInto = null;
        for (UiPage page : pageList)
        {
            if (!page.shouldInflate())
            {
                mergeInto = null;
                continue;
            }

            if (mergeInto != null && page.hasNorthSouthOrientation() && mergeInto.hasNorthSouthOrientation() && mergeInto.mergeWith(page))
            {
                pagesToRemove.add(page);
            }
            else
            {
                mergeInto = page;
            }
        }
        // Removal happens after the loop, because removing inside the for-each would throw
        // ConcurrentModificationException.
        pageList.removeAll(pagesToRemove);
    }
}
