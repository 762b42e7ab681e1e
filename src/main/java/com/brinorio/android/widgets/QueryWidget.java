/*
 * Base for list inputs whose choices come from a Query taken from the item in the current scope;
 * subclasses supply the data view through the three abstract hooks. refresh runs the query again
 * only when the Query object or its invalidate id has changed. It then hands the bound object to
 * the subclass when it differs from the cached one. update writes the subclass's selection back
 * into the item.
 */
package com.brinorio.android.widgets;

import com.brinorio.Evaluable;
import com.brinorio.ScriptError;
import com.brinorio.android.R;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.data.DataSet;
import com.brinorio.data.Item;
import com.brinorio.data.ListDataSet;
import com.brinorio.data.Query;
import com.brinorio.rhino.ui.ListItem;

public abstract class QueryWidget extends InputWidget<ListItem> {

   protected abstract void setObjects(DataSet data);
   protected abstract void setSelection(Item item);
   protected abstract Item getSelectedItem();

   private Query queryCache;
   private Item objectCache;
   /**
    * -2 means no refresh has run yet, so even a first null query counts as a change; after a null
    * query it becomes -1.
    */
   private int invalidateId = -2;

   public QueryWidget(WidgetEnvironment environment, ListItem item) {
      super(environment, item);
   }

   public int getRequiredValidationMessage() {
      return R.string.validation_select_one;
   }

   public void refresh(Evaluable scope) {
      super.refresh(scope);
      refreshQuery();
      refreshSelection();
   }

   private boolean checkFreshness(Query query) {
      boolean changed ;
      if (query == null) {
         changed = queryCache != null || invalidateId == -2;
         invalidateId = -1;
         queryCache = null;
      } else {
         // The same Query instance is executed again only when its invalidate id has moved since
         // the last refresh.
         changed = query != queryCache || invalidateId != queryCache.getInvalidateId();
         queryCache = query;
         invalidateId = queryCache.getInvalidateId();
      }
      return changed;
   }

   private void refreshQuery() {
      DataSet objects;
      Query query = item.getCollection(getScope());
      if (checkFreshness(query)) {
         if (query == null) {
            // A null query gives an empty ListDataSet of the item's type, so old choices are
            // cleared.
            objects = new ListDataSet(item.getType());
         } else {
            objects = query.execute();
         }
         setObjects(objects);
         // Clearing the cached object makes refreshSelection apply the selection again to the new
         // data set.
         objectCache = null;
      }
   }

   private void refreshSelection() {
      boolean changed;
      Item object = item.getObject(getScope());
      // A null object always counts as changed, so with nothing selected every refresh calls
      // setSelection(null) and update again.
      changed = !(object != null && object.equals(objectCache));
      if(changed) {
         objectCache = object;
         setSelection(object);
         try {
            update(environment.getScope());
         } catch (Exception e) {
            log.error("Error updating list selection after refresh", e);
         }
      }
   }

   @Override
   public boolean update(Evaluable scope) throws ScriptError {
      if (item.isSelectionList() && isWritable()) {
         Item existing = item.getObject(scope);
         Item current = getSelectedItem();
         // Null-safe comparison; the selection is written only for writable selection lists and
         // only when it differs, which is the only case that returns true.
         if (existing == null ? current != null : !existing.equals(current)) {
            item.setObject(scope, current);
            return true;
         }
      }
      return false;
   }

   public boolean hasValue(Evaluable scope) {
      return item.getObject(scope) != null;
   }
}
