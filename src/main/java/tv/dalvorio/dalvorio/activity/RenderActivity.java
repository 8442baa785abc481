/*
 * Base activity for screens that take render parameters. Dagger supplies mParameters through
 * RenderParamsComponent, and subclasses copy them into intents with injectIntent or reset them
 * with clearRenderParameters. onCreate uses reflection to check that each field marked
 * @NonNullFile names an existing file, and leaves the screen through onBackConfirmed at the first
 * one that does not.
 */
package tv.dalvorio.dalvorio.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import java.io.File;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;

import javax.inject.Inject;

import tv.dalvorio.dalvorio.dagger.ContextModule;
import tv.dalvorio.dalvorio.dagger.Dagger2Helper;
import tv.dalvorio.dalvorio.dagger.DaggerRenderParamsComponent;
import tv.dalvorio.dalvorio.dagger.RenderParamsComponent;
import tv.dalvorio.dalvorio.utils.RenderParameters;
import tv.dalvorio.dalvorio.utils.TM;

public class RenderActivity extends BaseActivity
{
    @Inject
    RenderParameters mParameters;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Every @NonNullFile field must name an existing file
        for (Field f : getClass().getDeclaredFields())
        {
            if (!f.isAnnotationPresent(NonNullFile.class))
                continue;
            f.setAccessible(true);

            try
            {
                File file = new File((String) f.get(this));
                if (!file.exists())
                {
                    logEvent("fileNotExist", f.getName() + " : " + file.getAbsolutePath());
                    TM.makeText(this, "文件读取失败，请重试", Toast.LENGTH_SHORT).show();
                    onBackConfirmed();
                    return;
                }
            } catch (Exception e)
            {
                e.printStackTrace();
                onBackConfirmed();
                return;
            }
        }
    }

    @Override
    protected void configDagger()
    {
        Dagger2Helper.inject(
                RenderParamsComponent.class,
                DaggerRenderParamsComponent.builder()
                        .contextModule(new ContextModule(this))
                        .build(),
                this);
    }


    /**
     * Both overloads add the Bundle from extractParams to the intent and return that same intent;
     * this one extracts from the activity itself.
     */
    protected Intent injectIntent(Intent intent)
    {
        intent.putExtras(mParameters.extractParams(this, false));
        return intent;

    }

    protected Intent injectIntent(Intent intent, Object src)
    {
        intent.putExtras(mParameters.extractParams(src, true));
        return intent;

    }

    protected void clearRenderParameters()
    {
        mParameters.clear();
    }

    /**
     * Runtime retention is what lets the isAnnotationPresent check in onCreate see this marker.
     */
    @Target(ElementType.FIELD)
    @Retention(RetentionPolicy.RUNTIME)
    protected @interface NonNullFile
    {
    }
}
