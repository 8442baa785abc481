/*
 * Chains same-type functions: the input passes through each non-null function in array order, each
 * result feeding the next. Each step is logged at error level, and with no functions the input
 * returns unchanged.
 */
package tv.dalvorio.dalvorio.utils;

import android.util.Log;

public class FunctionGroup<F> implements Function<F, F>
{
    private final Function<F, F>[] functions;

    public FunctionGroup(Function<F, F>... functions) {
        this.functions = functions;
    }

    @Override
    public F apply(F input) {
        Log.e("bitmapFuncTest", "**********");
        for (Function<F, F> f : functions) {
            if (f != null) {
                Log.e("bitmapFuncTest","f = " + f);
                input = f.apply(input);
            }
        }
        return input;
    }
}
