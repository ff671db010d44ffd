package eu.galriro.check.framework.core;

import eu.galriro.check.framework.core.phase.ECodeViewOption.ETextViewOption;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.Objects;

import org.conqat.engine.commons.findings.location.TextRegionLocation;

/**
 * Location builder for checks on work items (issues, requirements, test cases), whose text is parsed into one entity
 * per item. Adds the location of the whole work item.
 */
public class WorkItemLocationBuilder extends CheckLocationBuilder {

	/** The text view the work item entity belongs to. */
	private final ETextViewOption textView;

	/** The entity of the work item. */
	private final ShallowEntity workItemEntity;

	/**
	 * Constructor. The id names the work item the entity stands for; it must be given, as findings on a work item
	 * without id could not be related to it.
	 */
	public WorkItemLocationBuilder(CheckLocationBuilder builder, ETextViewOption textView, ShallowEntity workItemEntity,
			String workItemId) {
		super(builder);
		// The id is checked but not stored; a null id throws NullPointerException.
		Objects.requireNonNull(workItemId, "workItemId");
		this.textView = textView;
		this.workItemEntity = workItemEntity;
	}

	/** Returns the region of the work item's text. */
	public TextRegionLocation forWorkItem() {
		// The entity's offsets are read as offsets into the given text view, so the entity and the
		// view must belong together.
		return betweenOffsets(workItemEntity.getStartOffset(), workItemEntity.getEndOffset(), textView);
	}
}
