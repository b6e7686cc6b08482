/*
 * Restores the link between a com.bda.controller Controller and its service. It first calls init
 * and returns its result. Only if init throws does it go further: on Lollipop and later it reads
 * the Controller's private mIsBound and mServiceConnection fields by reflection, binds the service
 * by hand with an explicit intent, and then marks the controller as bound.
 */
package com.aldetro.drastic.ui.controller;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;

import com.bda.controller.Controller;
import com.bda.controller.IControllerService;

import java.lang.reflect.Field;
import java.util.List;

public class ControllerHelper
{
    public final static boolean reconnect(Controller controller, Context context)
    {
        try
        {
            return controller.init();
        }
        catch (Exception e)
        {
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            boolean isBound = false;
            ServiceConnection serviceConnection = null;
            Field field = null;

            try
            {
                // If either field lookup fails, serviceConnection stays null and the manual bind
                // below is skipped.
                Class<?> controllerClass = controller.getClass();
                field = controllerClass.getDeclaredField("mIsBound");
                field.setAccessible(true);
                isBound = field.getBoolean(controller);

                Field connectionField = controllerClass.getDeclaredField("mServiceConnection");
                connectionField.setAccessible(true);
                serviceConnection = (ServiceConnection) connectionField.get(controller);
            }
            catch (Exception e)
            {
            }

            if (!isBound && serviceConnection != null)
            {
                try
                {
                    Intent i = new Intent(IControllerService.class.getName());
                    List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentServices(i, 0);
                    // Exactly one matching service is required; with none or with several, the
                    // method returns false instead of choosing one.
                    if (resolveInfos != null && resolveInfos.size() == 1)
                    {
                        ServiceInfo service = resolveInfos.get(0).serviceInfo;
                        ComponentName component = new ComponentName(service.packageName, service.name);

                        // An explicit component is needed because Lollipop and later reject
                        // implicit intents for bindService.
                        i.setComponent(component);
                        context.startService(i);
                        context.bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);

                        // Sets mIsBound directly so the Controller treats the manual bind as its
                        // own.
                        field.setBoolean(controller, true);

                        return true;
                    }
                }
                catch (Exception e)
                {
                }
            }
        }

        return false;
    }
}
