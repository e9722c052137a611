package com.seldevia.bps;

import com.seldevia.bps.functions.Function;

import java.awt.Point;

/**
 * One mapping rule of a service definition: a function applied to the values of the from paths,
 * its result written to the to path.
 * <p>
 * Rule types: 1 applies the function for each value of the (repeating) inputs, 2 applies it once
 * to all the values. Target write options, for a repeating target: 1 appends the values, 2 inserts
 * them at the target's index, 3 overwrites (the value at the index, or all values for [ALL]).
 * Service definitions hold both as their numbers.
 */
public class MappingRule {
	public static final int FOR_EACH_RULE = 1;

	public static final int APPLY_ONCE_RULE = 2;

	public static final int APPEND = 1;

	public static final int INSERT = 2;

	public static final int OVERWRITE = 3;

	private Function function;

	private String[] from;

	private String to;

	private Point location;

	private int ruleType;

	private int targetWriteOption;

	/**
	 * A rule of a definition that has no rule type or write option: for each, overwrite.
	 */
	public MappingRule(Function function, String[] from, String to, Point location) {
		this(function, from, to, location, FOR_EACH_RULE, OVERWRITE);
	}

	public MappingRule(Function function, String[] from, String to, Point location, String ruleTypeStr, String targetWriteOptionStr) {
		this(function, from, to, location, Integer.parseInt(ruleTypeStr.trim()), Integer.parseInt(targetWriteOptionStr.trim()));
	}

	public MappingRule(Function function, String[] from, String to, Point location, int ruleType, int targetWriteOption) {
		this.function = function;
		this.from = from;
		this.to = to;
		this.location = location;
		this.ruleType = ruleType;
		this.targetWriteOption = targetWriteOption;
	}

	public Function getFunction() {
		return function;
	}

	public String[] getFrom() {
		return from;
	}

	public String getTo() {
		return to;
	}

	/**
	 * The position of the rule in the designer's mapper; may be null.
	 */
	public Point getLocation() {
		return location;
	}

	public int getRuleType() {
		return ruleType;
	}

	public int getTargetWriteOption() {
		return targetWriteOption;
	}

	public String getRuleTypeStr() {
		return Integer.toString(ruleType);
	}

	public String getTargetWriteOptionStr() {
		return Integer.toString(targetWriteOption);
	}
}
