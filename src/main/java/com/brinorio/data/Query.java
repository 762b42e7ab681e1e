/*
 * Queries items of one schema type in an immutable style: sort, filter, limit and skip each copy
 * the query and change one setting, leaving the original as it was. Running a query is left to the
 * store adapter, and its DataSet is cached until invalidate, which also takes a new id from a
 * static counter so holders can tell the query changed. defaultFiltering gives adapters a general
 * in-memory path that filters, sorts, skips and then limits. equals compares settings, not the
 * cached result.
 */
package com.brinorio.data;

import com.brinorio.UUID;
import com.brinorio.query.BoundExpression;
import com.brinorio.query.Expression;
import com.brinorio.query.InterpolationValue;
import com.brinorio.query.Operation;
import com.brinorio.schema.ObjectType;
import com.brinorio.schema.Relationship;
import com.brinorio.schema.Variable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public final class Query implements Iterable<Item> {

	/**
	 * Null means every item of the type matches.
	 */
	private BoundExpression filter;

	/**
	 * Zero or less means no limit in defaultFiltering.
	 */
	private int limit = 0;

	private int skip = 0;

	private ObjectType type;

	private ObjectStoreAdapter storeAdapter;

	/**
	 * One shared empty array marks an unsorted query.
	 */
	private static final String[] NO_SORT = new String[] {};

	private String[] sortAttributes = NO_SORT;

	/**
	 * Shared by all queries; each new query and each invalidate takes the next value.
	 */
	private static int invalidateCounter = 0;

	private int invalidateId = ++invalidateCounter;

	/**
	 * Not copied by the copy constructor, so a derived query runs again when it is first used.
	 */
	private DataSet result;

	public Query(ObjectStore objectStore, ObjectType type) {
		this.storeAdapter = objectStore.getAdapter();
		this.type = type;
	}

	public Query(ObjectStoreAdapter storeAdapter, ObjectType type) {
		this.storeAdapter = storeAdapter;
		this.type = type;
	}

	/**
	 * The filter object and sort array are shared with the source query, not copied.
	 */
	public Query(Query from) {
		this.type = from.getType();
		this.storeAdapter = from.getStoreAdapter();
		this.limit = from.getLimit();
		this.skip = from.getSkip();
		this.filter = from.getFilter();
		this.sortAttributes = from.getSortAttributes();
	}

	public static Comparator<Item> createAttributeComparator(final String[] attributes) {
		return new Comparator<Item>() {

			@Override
			public int compare(Item a, Item b) {
				for (String attr : attributes) {
					boolean asc = true;
					// A leading "-" means descending, so {"-priority","name"} orders by priority
					// high to low and breaks ties by name ascending.
					if (attr.startsWith("-")) {
						asc = false;
						attr = attr.substring(1);
					}

					int k = DataUtils.compare(a, b, attr);
					if (!asc) {
						k = -k;
					}
					if (k != 0) {
						return k;
					}
				}
				return 0;
			}
		};
	}

	/*
	 * Returns null if there is no filter or no foreign relationship, otherwise the id of the foreign relationship
	 */
	public UUID getForeignId() {
		UUID id = null;
		if (filter != null) {
			Operation op = filter.getForeignRelationship();
			if (op != null) {
				// Passes the bound arguments to the operation to get the related id.
				id = op.getRelationshipId(filter.getArguments().toArray());
			}
		}
		return id;
	}

	/*
	 * Returns null if there is no filter or no foreign relationship, otherwise the foreign relationship
	 */
	public Relationship getForeignRelationship() {
		Relationship relationship = null;
		if (filter != null) {
			Operation op = filter.getForeignRelationship();
			if (op != null) {
				relationship = op.getAttribute().getBelongsTo();
			}
		}
		return relationship;
	}

	public ObjectType getType() {
		return type;
	}

	public ObjectStoreAdapter getStoreAdapter() {
		return storeAdapter;
	}

	public BoundExpression getFilter() {
		return filter;
	}

	public int getLimit() {
		return limit;
	}

	public int getSkip() {
		return skip;
	}

	protected void setFilter(BoundExpression filter) {
		this.filter = filter;
	}

	protected void setLimit(int limit) {
		this.limit = limit;
	}

	protected void setSkip(int skip) {
		this.skip = skip;
	}

	public String[] getSortAttributes() {
		return sortAttributes;
	}

	protected void setSortAttributes(String... sortAttributes) {
		// A null first element counts as no sort, which lets sort() pass a type with no default
		// sort attribute.
		if ((sortAttributes.length == 0) || (sortAttributes[0] == null)) {
			this.sortAttributes = NO_SORT;
		} else {
			this.sortAttributes = sortAttributes;
		}
	}

	public Query sort(String... sortAttributes) {
		// Called with no arguments, this removes any sorting.
		Query query = new Query(this);
		query.setSortAttributes(sortAttributes);
		return query;
	}

	/**
	 * Sorts query by the default attribute - if defined in the schema
	 * 
	 * @return sorted query
	 */
	public Query sort() {
		Query query = new Query(this);
		// Replaces any sort set earlier.
		query.setSortAttributes(type.getSortAttribute());
		return query;
	}

	public Query filter(BoundExpression filterExpression) {
		Query query = new Query(this);
		// A null expression still returns a copy, with the filter unchanged; a non-null one is
		// joined to an existing filter.
		if (filterExpression != null) {
			if (filter == null) {
				query.setFilter(filterExpression);
			} else {
				query.setFilter(filter.join(filterExpression));
			}
		}
		return query;
	}

	public Query filter(String attribute, Object value) {
		Variable var = type.getAttribute(attribute);
		if (var == null) {
			throw new IllegalArgumentException("'" + attribute + "' is not defined on '" + type.getName() + "'");
		}
		// For example, filter("owner", id) builds owner = placeholder 0 and binds id to it; an
		// unknown attribute throws IllegalArgumentException.
		Expression op = new Operation(var, "=", new InterpolationValue(0));
		BoundExpression be = new BoundExpression(op, value);
		return filter(be);
	}

	public Query limit(int limit) {
		Query query = new Query(this);
		query.setLimit(limit);
		return query;
	}

	public Query skip(int skip) {
		Query query = new Query(this);
		query.setSkip(skip);
		return query;
	}

	public Iterator<Item> iterator() {
		// iterator and size both go through execute, so the adapter runs at most once until
		// invalidate.
		return execute().iterator();
	}

	public int size() {
		return execute().size();
	}

	public DataSet execute() {
		if (result == null) {
			// The cache is not cleared when the store changes; callers must call invalidate.
			result = storeAdapter.execute(this);
		}
		return result;
	}

	public void invalidate() {
		result = null;
		invalidateId = ++invalidateCounter;
	}

	public int getInvalidateId() {
		return invalidateId;
	}

	public List<Item> defaultFiltering(Iterable<Item> source) {
		BoundExpression filter = this.getFilter();
		int localLimit = this.getLimit();
		int localSkip = this.getSkip();
		String[] localSort = this.getSortAttributes();

		// An empty sort array becomes null, so the later checks test only for null.
		if (localSort != null && localSort.length == 0) {
			localSort = null;
		}

		List<Item> objects = new ArrayList<Item>();
		for (Item object : source) {
			boolean includeObject = (filter == null ? true : filter.evaluate(object));
			if (includeObject) {
				objects.add(object);
			}
			// An early stop is allowed only when the list is unsorted. When sorting, every match
			// must be collected first.
			if (localLimit > 0 && localSort == null && objects.size() >= localSkip + localLimit) {
				break;
			}
		}

		if (localSort != null) {
			Collections.sort(objects, createAttributeComparator(localSort));
		}

		/* Remove items according to skip value */
		if (localSkip > 0) {
			// When skip is at least the match count, for example 3 matches with skip 5, the list
			// ends up empty.
			if (objects.size() > localSkip) {
				objects.subList(0, localSkip).clear();
			} else {
				objects.subList(0, objects.size()).clear();
			}
		}

		/* Remove items according to limit value */
		if (localLimit > 0 && objects.size() > localLimit) {
			// After skipping, only the first limit items are kept, so 12 left with limit 10 keeps
			// 10.
			objects.subList(localLimit, objects.size()).clear();
		}

		return objects;
	}

	@Override
	public String toString() {
		return "Query{" + type.getName() + ",filter=(" + filter + "),arguments=" + (filter == null ? null : filter.getArguments()) + ",sort=" + Arrays.toString(sortAttributes)
				+ ",limit=" + limit + ",skip=" + skip + "}";
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Query query = (Query) o;

		if (limit != query.limit) return false;
		if (skip != query.skip) return false;
		if (filter != null ? !filter.equals(query.filter) : query.filter != null) return false;
		if (!Arrays.equals(sortAttributes, query.sortAttributes)) return false;
		// Adapters compare by class and store name; the cached result and invalidateId are not
		// compared.
		if (!storeAdapter.equals(query.storeAdapter)) return false;
		if (!type.equals(query.type)) return false;

		return true;
	}
}
