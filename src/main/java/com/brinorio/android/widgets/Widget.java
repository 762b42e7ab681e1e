/*
 * Turns one view item into an Android view and drives it through refresh, validation, data
 * submission and activity lifecycle calls. The static create method asks the plugin manager for a
 * widget first and otherwise picks a core widget type from the item's class. The construct method
 * then builds the view and, for groups, the children. Each widget holds the item it shows and the
 * environment that supplies the activity and the evaluation scope. Subclasses must implement
 * constructView; the other hooks default to doing nothing or to visibility and binding checks.
 */
package com.brinorio.android.widgets;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.brinorio.Evaluable;
import com.brinorio.Evaluator;
import com.brinorio.android.R;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.android.ui.ValidationFailure;
import com.brinorio.data.ValidationError;
import com.brinorio.rhino.DevLog;
import com.brinorio.rhino.ui.BarcodeItem;
import com.brinorio.rhino.ui.ButtonItem;
import com.brinorio.rhino.ui.ChecklistItem;
import com.brinorio.rhino.ui.ColumnGroup;
import com.brinorio.rhino.ui.DateItem;
import com.brinorio.rhino.ui.DateTimeItem;
import com.brinorio.rhino.ui.DisplayImageItem;
import com.brinorio.rhino.ui.GpsItem;
import com.brinorio.rhino.ui.HeadingItem;
import com.brinorio.rhino.ui.HtmlItem;
import com.brinorio.rhino.ui.InfoItem;
import com.brinorio.rhino.ui.ItemGroup;
import com.brinorio.rhino.ui.ListItem;
import com.brinorio.rhino.ui.MenuItem;
import com.brinorio.rhino.ui.PictureItem;
import com.brinorio.rhino.ui.SignatureItem;
import com.brinorio.rhino.ui.SingleChoiceDropdownItem;
import com.brinorio.rhino.ui.SingleChoiceRadioItem;
import com.brinorio.rhino.ui.TableItem;
import com.brinorio.rhino.ui.TextInputItem;
import com.brinorio.rhino.ui.ViewItem;
import com.brinorio.rhino.ui.ViewPictureItem;
import com.brinorio.rhino.ui.ViewSignatureItem;
import com.brinorio.schema.Variable;
import com.journeyapps.PluginManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class Widget<I extends ViewItem> {

    protected static final DevLog devLog = DevLog.getInstance();

    protected FragmentActivity activity;

    protected I item;

    protected WidgetEnvironment environment;

    protected View view;

    protected Widget(WidgetEnvironment environment, I item) {
        // A null item is rejected at once because nearly every method dereferences it without
        // checking. The activity is cached here, but getActivity reads it from the environment
        // again on each call.
        if (item == null) {
            throw new NullPointerException("item is null");
        }
        
        this.activity = environment.getActivity();
        this.item = item;
        this.environment = environment;
    }

    public I getItem() {
        return item;
    }

    public int getId() {
        // The cid is scaled by ten so that a widget type can add a small offset and still get a
        // distinct view id; for cid 7 a ListDropdownImpl gets 71 and any other widget gets 70.
        int id = getItem().getCid()*10;
        
        // TODO: make this more robust! need to handle collisions properly
        
        if (this instanceof ListDropdownImpl) {
            id++;
        }
        
        return id;
    }

    protected <T extends View> T inflateFormComponent(ViewGroup container, int layout) {
        // With attachToRoot false the container only supplies layout parameters, so the caller
        // must add the returned view itself. The cast is unchecked, so asking for the wrong view
        // type fails only where the result is assigned.
        return (T) activity.getLayoutInflater().inflate(layout, container, false);
    }

    public void setView(View view) {
        this.view = view;
    }

    public View getView() {
        return view;
    }

    public Context getContext() {
        return getActivity();
    }

    public FragmentActivity getActivity() {
        return environment.getActivity();
    }

    // === Widget lifecycle methods

    public abstract void constructView(ViewGroup parent);

    public void refresh(Evaluable scope) {
        // Hidden state is evaluated against the given scope on each refresh, so visibility follows
        // the data as it changes.
        boolean hidden = item.isHidden(scope);
        setVisibility(!hidden);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {}

    public void onActivityResult(int requestCode, int resultCode, Intent data, Bundle extras) {
        // The extras are dropped here, so a subclass that needs them must override this
        // four-argument form rather than the three-argument one.
        onActivityResult(requestCode, resultCode, data);
    }

    public boolean hasValue(Evaluable scope) {
        // A value counts as present whenever the binding evaluates to anything other than null, so
        // an empty string or zero still counts. Widgets with a different notion of emptiness
        // override this.
        return scope.evaluate(item.getBinding()) != null;
    }

    public void submitData(Evaluable scope) {}


    // ===  Construction ===============================

    public static Widget create(WidgetEnvironment environment, ViewItem item) {

        // check if core impl should be overridden by plugin
        PluginManager pluginManager = PluginManager.getInstance(environment.getActivity());
        // A plugin can take over any item type; only when it returns null does the core chain
        // below run.
        Widget widget = pluginManager.createWidget(environment, item);

        // The first matching instanceof branch wins, so an item class that extends a type tested
        // earlier gets that earlier widget. An item of no listed type leaves widget null, and
        // create returns null.
        if (widget == null) {

            // core widgets
            if (item instanceof InfoItem) {
                widget = new InfoImpl(environment, (InfoItem) item);
            } else if (item instanceof ButtonItem) {
                widget = new ButtonImpl(environment, (ButtonItem) item);
            } else if (item instanceof HeadingItem) {
                widget = new HeadingImpl(environment, (HeadingItem) item);
            } else if (item instanceof TextInputItem) {
                widget = new TextInputImpl(environment, (TextInputItem) item);
            } else if (item instanceof SingleChoiceDropdownItem) {
                widget = new SelectBoxImpl(environment, (SingleChoiceDropdownItem) item);
            } else if (item instanceof SingleChoiceRadioItem) {
                widget = new RadioBoxImpl(environment, (SingleChoiceRadioItem) item);
            } else if (item instanceof ChecklistItem) {
                widget = new ChecklistImpl(environment, (ChecklistItem) item);
            } else if (item instanceof ListItem) {
                ListItem listItem = (ListItem) item;
                // List types 2 and 3 get the static widget; every other list type, including
                // unknown values, falls to the dropdown widget.
                switch(listItem.getListType()) {
                case 2:    // static radio list
                case 3:    // static list (with tiled layout)
                    widget = new ListStaticImpl(environment, listItem);
                    break;
                default:   // dynamic and static dropdown lists
                    widget = new ListDropdownImpl(environment, listItem);
                    break;
                }
            } else if (item instanceof BarcodeItem) {
                widget = new BarcodeImpl(environment, (BarcodeItem) item);
            } else if (item instanceof SignatureItem) {
                widget = new SignatureImpl(environment, (SignatureItem) item);
            } else if (item instanceof PictureItem) {
                widget = new PictureImpl(environment, (PictureItem) item);
            } else if (item instanceof ViewPictureItem) {
                widget = new ViewPictureImpl(environment, (ViewPictureItem) item);
            } else if (item instanceof ViewSignatureItem) {
                widget = new ViewSignatureImpl(environment, (ViewSignatureItem) item);
            } else if (item instanceof HtmlItem) {
                widget = new HtmlImpl(environment, (HtmlItem) item);
            } else if (item instanceof MenuItem) {
                widget = new MenuImpl(environment, (MenuItem) item);
            } else if (item instanceof DateItem) {
                widget = new DateImpl(environment, (DateItem) item);
            } else if (item instanceof DateTimeItem) {
                widget = new DateTimeImpl(environment, (DateTimeItem) item);
            } else if (item instanceof TableItem) {
                widget = new TableImpl(environment, (TableItem) item);
            } else if (item instanceof GpsItem) {
                widget = new MapboxGpsImpl(environment, (GpsItem) item);
            } else if (item instanceof DisplayImageItem) {
                widget = new DisplayImageImpl(environment, (DisplayImageItem) item);
            } else if (item instanceof ItemGroup) {
                ItemGroup group = (ItemGroup) item;
                // ColumnGroup is tested inside the ItemGroup branch so that column groups get
                // their own widget and all other groups get a plain linear form.
                if (item instanceof ColumnGroup) {
                    widget = new ColumnGroupImpl(environment, (ColumnGroup) item);
                } else {
                    widget = new LinearForm(environment, group);
                }
            }
        }

        return widget;
    }

    public static Widget construct(WidgetEnvironment environment, ViewGroup parent, ViewItem item) {
        Widget widget = create(environment, item);
        if (widget != null) {
            // With no parent no view is built, but a group still goes on to create its children
            // below.
            if (parent != null) {
                widget.constructView(parent);
            }
            // Children are built only after the group's own view has been constructed, so a group
            // that sets its view in constructView has a container ready for them.
            if (widget instanceof WidgetGroup) {
               ((WidgetGroup) widget).constructChildren(); 
            }
        }
        return widget;
    }

    // === Validation =============================

    protected boolean isWritable() {
        // The result depends on the current environment scope, so it can change as that scope
        // changes.
        return Evaluator.isWritable(environment.getScope(), getBinding());
    }

    public int getRequiredValidationMessage() {
        return R.string.validation_required;
    }

    public List<ValidationFailure> validate() {

        Evaluable scope = environment.getScope();
        List<ValidationFailure> failures;

        // The branches are exclusive and checked in order: hidden items yield nothing, a missing
        // required value yields a single NOT_PRESENT failure and skips type checks, and only a
        // visible, editable, bound item is checked against its variable.
        if (item.isHidden(scope)) {

            // don't validate hidden items
            failures = Collections.emptyList();

        } else if (item.isRequired() && !hasValue(scope)) {

            // The list returned here and by Collections.emptyList cannot grow, so onValidation
            // overrides and callers must not add to it.
            failures = Arrays.asList(new ValidationFailure(this, new ValidationError(ValidationError.ValidationType.NOT_PRESENT)));

        } else if (isEditable() && getBinding() != null) {

            // only validate editable items, if a binding is present
            String binding = getBinding();
            Object value = scope.evaluate(binding);
            // The variable is looked up by the binding in the scope's type, and it supplies the
            // rules that produce zero or more validation errors for the value.
            Variable var = Evaluator.getVariable(scope.getType(), binding);

            List<ValidationError> exceptions = var.validate(value);
            failures = new ArrayList<ValidationFailure>();
            for (ValidationError error : exceptions) {
                failures.add(new ValidationFailure(this,error));
            }

        } else {
            failures = Collections.emptyList();
        }

        // The hook runs on every path, including the empty ones, so subclasses can clear earlier
        // error markers when validation passes.
        onValidation(failures);

        return failures;
    }

    // can be overwrote by subclasses to catch all errors / successful validations
    public void onValidation(List<ValidationFailure> failures) {}

    public final boolean isEditable() {
        return item.isEditable();
    }

    public final String getBinding() {
        return item.getBinding();
    }

    public void onPause() {}
    public void onStop() {}
    public void onResume() {}

    protected Evaluable getScope() {
        return environment.getScope();
    }

    public void setVisibility(boolean targetVisibility) {
        final View view = getView();
        if (view != null) {
            // GONE rather than INVISIBLE removes the view from layout, so hidden widgets take no
            // space. Nothing happens before a view has been set.
            view.setVisibility(targetVisibility ? View.VISIBLE : View.GONE);
        }
    }
}
