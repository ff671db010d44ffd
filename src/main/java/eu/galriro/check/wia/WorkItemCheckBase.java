/*
 * Base for checks that run on a single work item of a fixed class. The framework calls the final
 * execute(), which fetches the item of that class from the context. It skips the item when closed
 * unless the extra option turned that on, keeps it in a field and passes it to the subclass's
 * execute(T). Location building and describer lookup are helpers for subclasses; buildLocation
 * reads the stored item, so it is meant for use during execute.
 */
package eu.galriro.check.wia;

import com.melnevo.wia.ManualTestCase;
import com.melnevo.wia.ManualTestCaseDescriber;
import com.melnevo.wia.SpecItem;
import com.melnevo.wia.SpecItemDescriber;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.WorkItemDescriberBase;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.WorkItemLocationBuilder;
import eu.galriro.check.framework.core.option.CheckOptionBase;
import eu.galriro.check.framework.core.option.ICheckOption;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;

import org.conqat.lib.commons.assertion.CCSMAssert;

public abstract class WorkItemCheckBase<T extends MelnevoIssue> extends CheckImplementationBase {

    /**
     * Used to ask the context for an item of this exact type; checked non-null in the constructor.
     */
    private final Class<T> workItemClass;

    /**
     * Set at the start of each execute() call and read by buildLocation.
     */
    private T workItem;

    /**
     * Starts false and is changed only through ExecuteOnClosedItemsCheckOption.setOption.
     */
    private boolean executeOnClosedItems;

    protected WorkItemCheckBase(Class<T> workItemClass) {
        CCSMAssert.isNotNull(workItemClass, () -> String.format("Expected \"%s\" to be not null", "workItemClass"));
        this.workItemClass = workItemClass;
    }

    public final void execute() throws CheckException {
        workItem = getWorkItem();
        // With the default false, a closed item ends the run here and the subclass never sees it.
        if (!executeOnClosedItems && workItem.isClosed()) {
            return;
        }
        execute(workItem);
    }

    /**
     * Executes this check on the given work item.
     */
    protected abstract void execute(T item) throws CheckException;


    protected ShallowEntity getWorkItemEntity() {
        try {
            ShallowEntity rootEntity = context.getRootEntity(getCodeViewOption());
            List<ShallowEntity> workItemEntities = rootEntity.getChildrenOfType(EShallowEntityType.TYPE);
            // The root entity must hold exactly one TYPE child, the work item; zero or several
            // fail the assertion.
            CCSMAssert.isTrue(workItemEntities.size() == 1, () -> String.format(
                    "Expected root entity %s to contain exactly one work item, but did contain %d", rootEntity,
                    workItemEntities.size()));
            return workItemEntities.getFirst();
        } catch (CheckException e) {
            // Wrapped as an unchecked exception so that buildLocation, which declares no checked
            // exception, can call this.
            throw new IllegalStateException("Unable to obtain root work item entity from context", e);
        }
    }

    @Override
    protected WorkItemLocationBuilder buildLocation() {
        return new WorkItemLocationBuilder(context.buildLocation(), getCodeViewOption().textView, getWorkItemEntity(),
                workItem.getId().getInternalId()
        );
    }


    /**
     * Returns a describer based on the class of the given work item.
     */
    protected WorkItemDescriberBase<T> getDescriber(MelnevoIssue specItem) {
        // ManualTestCase is tested before SpecItem so that, should an item be both, it gets the
        // test case describer. A new describer is made per call, and the cast to T is unchecked,
        // so a mismatch would only show up when the describer is used.
        if (specItem instanceof ManualTestCase) {
            //noinspection unchecked
            return (WorkItemDescriberBase<T>) new ManualTestCaseDescriber();
        } else if (specItem instanceof SpecItem) {
            //noinspection unchecked
            return (WorkItemDescriberBase<T>) new SpecItemDescriber();
        } else {
            //noinspection unchecked
            return (WorkItemDescriberBase<T>) new WorkItemDescriberBase<MelnevoIssue>();
        }
    }

    /**
     * Adds a boolean option, default false, to every subclass; setting it writes the enclosing
     * check's private flag directly.
     */
    @SuppressWarnings("BooleanParameter") // only used internally
    private static class ExecuteOnClosedItemsCheckOption extends CheckOptionBase<Boolean> {

        private static final boolean DEFAULT_VALUE = false;

        private ExecuteOnClosedItemsCheckOption(String checkName) {
            super(checkName + " - Execute on closed items", "Whether the check should also be executed on closed items.", false, Boolean.class, DEFAULT_VALUE);
        }

        @Override
        public void setOption(CheckImplementationBase check, Boolean value) {
            // Only checks of this base have the flag, so any other check class is rejected with
            // IllegalArgumentException.
            if (!(check instanceof WorkItemCheckBase<?> workItemCheck)) {
                throw new IllegalArgumentException("Cannot set option %s on check instance: %s".formatted(getName(), check.getClass()));
            }
            workItemCheck.executeOnClosedItems = value;
        }
    }

    @Override
    public List<ICheckOption<?>> getAdditionalOptions(String readableCheckName) {
        // Copied into a new list so the parent's options are kept and the extra one appended; for
        // the check name Traceability Violation the option is named Traceability Violation -
        // Execute on closed items.
        var additionalOptions = new ArrayList<>(super.getAdditionalOptions(readableCheckName));
        additionalOptions.add(new ExecuteOnClosedItemsCheckOption(readableCheckName));
        return additionalOptions;
    }

    private T getWorkItem() throws CheckException {
        // An absent item is reported as IllegalStateException naming the expected class, instead
        // of letting execute continue without one.
        return context.getWorkItem(workItemClass).orElseThrow(() -> new IllegalStateException("Work item check was " +
                "executed without work item of type: " + workItemClass));
    }

}
