/*
 * Exposes a Java Day to Rhino scripts as an object of class "Day" whose methods are installed as
 * properties on each instance when it is built, each closing over the wrapped Day. DayPrototype is
 * the script-side "Day" constructor: it turns the given arguments into a Day, wraps it in a new
 * DayAdapter whose prototype is the constructor's class prototype, and offers a static today().
 * Java code reaches the wrapped value through getDay or getDate.
 */
package com.brinorio.rhino;

import com.brinorio.data.Day;

import java.util.Calendar;
import java.util.Date;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Adaptor for Day instances from Rhino script
 */
public class DayAdapter  extends ScriptableObject  {
    /**
     * The wrapped value that every installed function reads; a DayAdapter built from another one
     * shares the same Day instance.
     */
    private Day day;

    public DayAdapter(Scriptable scope, Scriptable proto, Day day) {
        super(scope, proto);
        this.day = day;
        setup(scope);
    }

    private void setup(final Scriptable scope) {
        // The three string conversions share one function, so toJSON and toISOString give the same
        // text as toString.
        super.defineProperty("toString", Environment.TOSTRING, 0);
        super.defineProperty("toJSON", Environment.TOSTRING, 0);
        super.defineProperty("toISOString", Environment.TOSTRING, 0);
        super.defineProperty("toLocalString", new StandardFunction(scope, "toLocalString") {
            @Override
            public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                return day.toLocalString();
            }
        }, 0);

        super.defineProperty("getDay", new StandardFunction(scope, "getDay") {
            @Override
            public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                // This is the day of the month, not the day of the week; the Calendar int is boxed
                // as a double because Rhino numbers are doubles.
                return (double)day.getCalendar().get(Calendar.DAY_OF_MONTH);
            }
        }, 0);

        super.defineProperty("getMonth", new StandardFunction(scope, "getMonth") {
            @Override
            public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                // Calendar months start at zero, so January gives 0.
                return (double)day.getCalendar().get(Calendar.MONTH);
            }
        }, 0);

        super.defineProperty("getYear", new StandardFunction(scope, "getYear") {
            @Override
            public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                return (double)day.getCalendar().get(Calendar.YEAR);
            }
        }, 0);

        super.defineProperty("toDate", new StandardFunction(scope, "toDate") {
            @Override
            public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                return Environment.dateToJs(scope, DayAdapter.this.getDate());
            }
        }, 0);

        super.defineProperty("valueOf", new StandardFunction(scope, "valueOf") {
            @Override
            public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                // Epoch milliseconds of the day's Date, so script comparisons and arithmetic on
                // Day objects work on these numbers.
                return DayAdapter.this.getDate().getTime();
            }
        }, 0);

        super.defineProperty("startOfDay", new StandardFunction(scope, "startOfDay") {
            @Override
            public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                return Environment.dateToJs(scope, day.startOfDay());
            }
        }, 0);

        super.defineProperty("endOfDay", new StandardFunction(scope, "endOfDay") {
            @Override
            public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                return Environment.dateToJs(scope, day.endOfDay());
            }
        }, 0);
    }

    @Override
    public String getClassName() {
        return "Day";
    }

    public Date getDate() {
        return day.getDate();
    }

    public Day getDay() {
        return day;
    }

    public String toString() {
        return day.toString();
    }
    
    public static class DayPrototype extends StandardFunction {
        public DayPrototype(Scriptable scope) {
            super(scope, "Day");

            // A static helper on the constructor: Day.today() wraps a Day from the no-argument
            // constructor, the same as new Day().
            defineProperty("today", new StandardFunction(scope, "today") {
                @Override
                public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                    return new DayAdapter(scope, DayPrototype.this.getClassPrototype(), new Day());
                }
            }, 0);
        }

        @Override
        public Scriptable construct(Context cx, Scriptable scope, Object[] args) {
            try {
                // All three arguments must be numbers and each is truncated by intValue, so 3.7
                // becomes 3; a non-number raises a ClassCastException that the catch below turns
                // into a script error.
                if (args.length == 3) {
                    Day day = new Day(((Number)args[0]).intValue(), ((Number)args[1]).intValue(), ((Number)args[2]).intValue());
                    return new DayAdapter(scope, getClassPrototype(), day);
                }
                else if (args.length == 1) {
                    Object arg = args[0];

                    if (arg instanceof String) {
                        return new DayAdapter(scope, getClassPrototype(), new Day((String)arg));
                    }
                    else if (arg instanceof Number) {
                        // A number is read as epoch milliseconds.
                        Date date = new Date(((Number)arg).longValue());
                        return new DayAdapter(scope, getClassPrototype(), new Day(date));
                    }
                    else if (arg instanceof DayAdapter) {
                        // Another Day object is rewrapped with this constructor's prototype.
                        return new DayAdapter(scope, getClassPrototype(), ((DayAdapter)arg).getDay());
                    }
                    else if (arg instanceof Scriptable && ((Scriptable)arg).getClassName().equals("Date")) {
                        return new DayAdapter(scope, getClassPrototype(), Day.fromLocalDate(Environment.dateFromJs(arg)));
                    }

                }
                else if (args.length == 0) {
                    return new DayAdapter(scope, getClassPrototype(), new Day());
                }
                
                // Reached for any other argument count or an unsupported single argument, such as
                // a boolean or null.
                throw new IllegalArgumentException("Invalid Day");
            }
            catch (Exception e) {
                // Every failure, including those thrown by the Day constructors, reaches the
                // script as an EvaluatorException carrying the original message.
                throw new EvaluatorException(e.getMessage());
            }
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            // Calling Day(...) without new lands here and always fails.
            throw new EvaluatorException("Must be called as a constructor");
        }
    }
}
