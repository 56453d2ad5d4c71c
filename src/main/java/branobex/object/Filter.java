package branobex.object;

import java.util.ArrayList;
import java.util.List;

import branobex.tools.GeneralException;

/**
 * A condition on objects: a leaf that compares a property with a value, or a
 * composite that joins other filters. A visitor turns it into a query.
 */
public abstract class Filter {

	/**
	 * AND, OR and NOT are for composite filters, the rest for leaf filters. accept sends any
	 * operation it does not name to visitNot (composite) or visitNotNull (leaf).
	 */
	public enum Operation {
		EQ, NE, LT, GT, LE, GE, IN, LIKE, ISNULL, NOTNULL, AND, OR, NOT
	}

	/** Where a LIKE value may have other text around it. */
	public enum MatchMode {
		START, END, ANYWHERE, EXACT
	}

	protected final Operation op;

	protected Filter(Operation op) {
		this.op = op;
	}

	/** A deep copy, that may be changed without changing the original. */
	public static Filter clone(Filter filter) {
		// Null stays null, so callers can copy an optional filter without checking it first.
		return filter == null ? null : filter.copy();
	}

	protected abstract Filter copy();

	/** Calls the visitor method named for the operation. */
	public abstract void accept(BaseFilterVisitor visitor) throws GeneralException;

	public static class CompositeFilter extends Filter {

		private final List<Filter> children;

		public CompositeFilter(Operation op, List<Filter> children) {
			super(op);
			// The list is kept as passed, so later changes to it show in this filter.
			this.children = children;
		}

		public List<Filter> getChildren() {
			return children;
		}

		@Override
		protected Filter copy() {
			// Each child is copied into a new list, so the copy shares no filter with the
			// original. A null child throws here.
			List<Filter> copies = new ArrayList<Filter>();
			for (Filter child : children) {
				copies.add(child.copy());
			}
			return new CompositeFilter(op, copies);
		}

		@Override
		public void accept(BaseFilterVisitor visitor) throws GeneralException {
			switch (op) {
			case AND:
				visitor.visitAnd(this);
				break;
			case OR:
				visitor.visitOr(this);
				break;
			// Every operation but AND and OR is visited as NOT, even a leaf operation.
			default:
				visitor.visitNot(this);
			}
		}
	}

	public static class LeafFilter extends Filter {

		private String property;
		private final Object value;
		private final MatchMode matchMode;
		private final boolean ignoreCase;

		public LeafFilter(Operation op, String property, Object value, MatchMode matchMode, boolean ignoreCase) {
			super(op);
			this.property = property;
			this.value = value;
			this.matchMode = matchMode;
			this.ignoreCase = ignoreCase;
		}

		public String getProperty() {
			return property;
		}

		public void setProperty(String property) {
			this.property = property;
		}

		public Object getValue() {
			return value;
		}

		public boolean isIgnoreCase() {
			return ignoreCase;
		}

		/** The value with the wildcard where the match mode lets other text stand. */
		public String getMatchModeString(String value, String wildcard) {
			if (matchMode == MatchMode.START) {
				return value + wildcard;
			} else if (matchMode == MatchMode.END) {
				return wildcard + value;
			} else if (matchMode == MatchMode.ANYWHERE) {
				return wildcard + value + wildcard;
			}
			// EXACT, or no match mode at all, leaves the value unchanged.
			return value;
		}

		@Override
		protected Filter copy() {
			// The value goes to the copy as the same reference.
			return new LeafFilter(op, property, value, matchMode, ignoreCase);
		}

		@Override
		public void accept(BaseFilterVisitor visitor) throws GeneralException {
			switch (op) {
			case EQ:
				visitor.visitEQ(this);
				break;
			case NE:
				visitor.visitNE(this);
				break;
			case LT:
				visitor.visitLT(this);
				break;
			case GT:
				visitor.visitGT(this);
				break;
			case LE:
				visitor.visitLE(this);
				break;
			case GE:
				visitor.visitGE(this);
				break;
			case IN:
				visitor.visitIn(this);
				break;
			case LIKE:
				visitor.visitLike(this);
				break;
			case ISNULL:
				visitor.visitIsNull(this);
				break;
			// Every operation but the ten named above goes to visitNotNull, composite operations
			// included.
			default:
				visitor.visitNotNull(this);
			}
		}
	}

	/**
	 * Visits a filter through its accept method; each operation that a visitor
	 * does not handle is skipped.
	 */
	public static class BaseFilterVisitor {

		/**
		 * Only the composite and IN visits may throw GeneralException, so overrides of the other
		 * leaf visits cannot throw checked exceptions.
		 */
		public void visitAnd(CompositeFilter filter) throws GeneralException {
		}

		public void visitOr(CompositeFilter filter) throws GeneralException {
		}

		public void visitNot(CompositeFilter filter) throws GeneralException {
		}

		public void visitEQ(LeafFilter filter) {
		}

		public void visitNE(LeafFilter filter) {
		}

		public void visitLT(LeafFilter filter) {
		}

		public void visitGT(LeafFilter filter) {
		}

		public void visitLE(LeafFilter filter) {
		}

		public void visitGE(LeafFilter filter) {
		}

		public void visitIn(LeafFilter filter) throws GeneralException {
		}

		public void visitLike(LeafFilter filter) {
		}

		public void visitIsNull(LeafFilter filter) {
		}

		public void visitNotNull(LeafFilter filter) {
		}
	}
}
