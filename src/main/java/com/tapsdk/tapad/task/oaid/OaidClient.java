/*
 * Reaches the device OAID through the MSA OAID SDK by reflection, and reports an error code
 * instead of failing when that SDK is absent. initOaid has to succeed first. It finds the SDK's
 * helper, listener and supplier classes and, where the SDK needs it, installs a certificate read
 * from assets. It stores those classes in fields, which fetchOaid then uses to call InitSdk with a
 * proxy listener. Both methods run their work on one single-thread executor and block the calling
 * thread on a Future with a timeout. They then notify the listener on that calling thread with an
 * OaidResult code (0 for success, 1xxx for init, 2xxx for fetch) and, for a fetch, the OAID
 * string.
 */
package com.tapsdk.tapad.task.oaid;

import android.content.Context;
import android.text.TextUtils;

import com.tapsdk.tapad.internal.tracker.experiment.entities.ResultPair;
import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.task.oaid.msa.log.OaidLogger;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class OaidClient {
    /**
     * These two flags are set only by the init task on the executor thread. initSucceeded becomes
     * true only after both the class load and the certificate step pass.
     */
    private boolean initSucceeded = false;
    private boolean initAttempted = false;
    /**
     * These four fields are filled by loadMsaClasses and read by the fetch task. They stay
     * assigned across calls, including classes from a layout that only partly matched.
     */
    private Class<?> msaClass;
    private Class<?> supplierClass;
    private Class<?> listenerClass;
    private Class<?> libraryClass;
    /**
     * Stays null on SDK versions without InitCert, which loadCertificate treats as needing no
     * certificate.
     */
    private Method initCertMethod = null;
    /**
     * One worker thread means an init task and a fetch task never run at the same time. A task
     * still running after its caller timed out delays the next task.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * A fetched OAID equal to any of these strings is rejected with code 2005 instead of being
     * returned.
     */
    private List<String> invalidOaidValues = Arrays.asList(
            "00000000-0000-0000-0000-000000000000",
            "0000000000000000000000000000000000000000000000000000000000000000",
            "00000-00000-00000-00000"
    );
    /**
     * The code-0 result returned by each successful initOaid. It is public and built once, so
     * every successful caller gets this same instance.
     */
    public OaidResult cachedResult;

    public OaidClient() {
        OaidResult.Builder builder = new OaidResult.Builder();
        builder.setCode(0);
        builder.setMessage("NO ERROR");
        cachedResult = builder.build();
    }

    /**
     * Returns true with no work when InitCert is absent. Otherwise it needs a non-empty PEM from
     * assets and a static InitCert call that does not return false, and any exception counts as
     * failure.
     */
    private boolean loadCertificate(Context context) {
        if (initCertMethod == null) {
            OaidLogger.debug("ExpOAIDClient " + "The currentVersion does not require configuration of certificates");
            return true;
        } else {
            try {
                OaidLogger.debug("ExpOAIDClient " + "Certificate configuration starts");
                String content = loadPemFromAssets(context);
                if (TextUtils.isEmpty(content)) {
                    OaidLogger.error("ExpOAIDClient " + "The certificate configuration is abnormal; Pls check certificate file name is ${packageName}.cert.pem and file is placed in the src/main/assets");
                    return false;
                }

                Object ret = initCertMethod.invoke(null, context, content);
                // only an explicit false counts as a failure
                if (ret == null || (Boolean) ret) {
                    OaidLogger.debug("ExpOAIDClient " + "certificate configuration successful");
                    return true;
                } else {
                    OaidLogger.error("ExpOAIDClient " + "Failed to initialize the certificate, Pls check whether certificate information is corrected");
                    return false;
                }
            } catch (Throwable t) {
                OaidLogger.error("ExpOAIDClient " + "certificate configuration failed:unknown error");
                return false;
            }
        }
    }

    /**
     * Turns an InitSdk return code into the message for code 2001. 1008614 and any unlisted code
     * give an empty string.
     */
    private static String errorMessage(int code) {
        switch (code) {
            case 1008611:
                return "Unsupported manufactures";
            case 1008612:
                return "UnSupported devices";
            case 1008613:
                return "Load certificate error.Pls confirm msa certificate";
            case 1008614:
            default:
                return "";
            case 1008615:
                return "Call msa sdk error";
        }
    }

    /**
     * Reads the asset named after the package, so package a.b opens a.b.cert.pem. Any failure,
     * including a missing file, yields an empty string, which loadCertificate rejects.
     */
    public static String loadPemFromAssets(Context context) {
        try {
            String packagename = context.getPackageName();
            String filename = packagename + ".cert.pem";
            InputStream is = context.getAssets().open(filename);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
                StringBuilder stringBuilder = new StringBuilder();

                // Each line is re-terminated with '\n', so any \r\n endings become \n and
                // non-empty content ends with a newline.
                while (true) {
                    String str = reader.readLine();
                    if (str == null) {
                        return stringBuilder.toString();
                    }

                    stringBuilder.append(str);
                    stringBuilder.append('\n');
                }
            }
        } catch (Exception e) {
            TapADLogger.e("loadPemFromAssetFile failed");
            return "";
        }
    }


    /**
     * Returns true as soon as one layout supplies both a listener and a supplier class.
     * MdidSdkHelper is required in every case, and the layouts differ only in the class names
     * tried.
     */
    private boolean loadMsaClasses(Context context) {
        OaidLogger.debug("ExpOAIDClient prepare invoke");
        boolean missingClass = false;

        try {
            this.msaClass = Class.forName("com.bun.miitmdid.core.MdidSdkHelper");
        } catch (Throwable throwable) {
            OaidLogger.error("OAID Lack of Core Method");
            return false;
        }

        try {
            // InitCert is optional. A missing method leaves initCertMethod null instead of failing
            // the load.
            this.initCertMethod = msaClass.getMethod("InitCert", Context.class, String.class);
        } catch (NoSuchMethodException e) {
            OaidLogger.info("don't need load cert");
        }

        // try the interface layouts of the known MSA SDK versions in turn
        try {
            String path = "com.bun.miitmdid.interfaces.IIdentifierListener";
            this.listenerClass = Class.forName(path);
            path = "com.bun.miitmdid.interfaces.IdSupplier";
            this.supplierClass = Class.forName(path);
            return true;
        } catch (Exception ex) {
            try {
                String path = "com.bun.supplier.IIdentifierListener";
                this.listenerClass = Class.forName(path);

                path = "com.bun.supplier.IdSupplier";
                this.supplierClass = Class.forName(path);

                path = "com.bun.miitmdid.core.JLibrary";
                this.libraryClass = Class.forName(path);
                return true;
            } catch (Exception e) {
                try {
                    String path = "com.bun.miitmdid.core.IIdentifierListener";
                    this.listenerClass = Class.forName(path);

                    path = "com.bun.miitmdid.supplier.IdSupplier";
                    this.supplierClass = Class.forName(path);

                    path = "com.bun.miitmdid.core.JLibrary";
                    this.libraryClass = Class.forName(path);
                    return true;
                } catch (Exception e1) {
                    // Each assignment of libraryClass above is followed by a return, so it is
                    // non-null here only if an earlier call set it. InitEntry is then invoked, and
                    // an exception from it fails the load.
                    if (this.libraryClass != null) {
                        String prepareErrMsg = "ExpOAIDClientjLibrary 异常，当前版本暂时不支持获取 OAID";
                        try {
                            OaidLogger.debug("ExpOAIDClientjLibrary 初始化");
                            Method initEntryMethod = this.libraryClass.getDeclaredMethod("InitEntry", Context.class);
                            initEntryMethod.invoke(null, context);
                        } catch (Throwable throwable) {
                            OaidLogger.error(prepareErrMsg);
                            return false;
                        }
                    }

                    // Classes left in the fields by partly matched layouts count here, so this
                    // check can pass with classes found by different layouts.
                    if (this.msaClass == null || this.listenerClass == null || this.supplierClass == null) {
                        missingClass = true;
                    }

                    if (missingClass) {
                        OaidLogger.error("ExpOAIDClient 请检查是否正确引入 MSA OAID SDK");
                    }

                    return !missingClass;
                }
            }
        }
    }

    /**
     * Notified once per initOaid call, on the thread that called initOaid.
     */
    public interface OaidInitListener {
        void onInitFinished(OaidResult result);
    }


    /**
     * Blocks the caller for about 300 ms at most. A null context makes the task throw, which
     * arrives as an ExecutionException and is reported as code 1004.
     */
    public void initOaid(OaidInitListener listener, Context context) {
        Callable<OaidResult> initTask = new Callable<OaidResult>() {
            @Override
            public OaidResult call() {
                if (listener == null || context == null) {
                    String msg = listener == null ? "ExpOAIDClient 请检查初始化的监听回调是否正确设置" : "ExpOAIDClient 请检查 context 是否正确设置";
                    String err = listener == null ? "initListener is null" : "context is null";
                    OaidLogger.error(msg);
                    throw new RuntimeException(err);
                } else {
                    //已经初始化过且初始化成功了，后续初始化直接返回已经初始化好的 cachedResult
                    if (initAttempted && initSucceeded) {
                        OaidLogger.debug("ExpOAIDClient no need to re-initialize");
                        return cachedResult;
                    } else if (!loadMsaClasses(context)) {
                        initAttempted = true;
                        OaidLogger.error("ExpOAIDClient " + "The MSA OAID SDK is Not imported into the project / UnSupported MSA OAID SDK version");
                        OaidResult.Builder builder = new OaidResult.Builder();
                        builder.setCode(1001);
                        builder.setMessage("The MSA OAID SDK is Not imported into the project / UnSupported MSA OAID SDK version");
                        return builder.build();
                    } else {
                        if (!loadCertificate(context)) {
                            initAttempted = true;
                            OaidResult.Builder builder = new OaidResult.Builder();
                            builder.setCode(1002);

                            builder.setMessage("The certificate configuration is abnormal; Pls check certificate file name is ${packageName}.cert.pem and file is placed in the src/main/assets");
                            return builder.build();
                        }

                        initSucceeded = true;
                        initAttempted = true;
                        return cachedResult;
                    }
                }
            }
        };

        Future<OaidResult> future = executor.submit(initTask);
        try {
            // On timeout the task is interrupted with cancel(true) and the listener gets code
            // 1003. Reflection calls do not check for interruption, so the task may still finish
            // and set the success flags for a later call.
            OaidResult result = future.get(300, TimeUnit.MILLISECONDS);
            listener.onInitFinished(result);
        } catch (TimeoutException e) {
            OaidLogger.error("ExpOAIDClient initTask timed out");

            future.cancel(true);

            OaidResult.Builder builder = new OaidResult.Builder();
            builder.setCode(1003);
            builder.setMessage("OAID client init timeout");
            listener.onInitFinished(builder.build());
        } catch (InterruptedException | ExecutionException e) {
            OaidLogger.error("ExpOAIDClient initTask failed " + e.getMessage());

            OaidResult.Builder builder = new OaidResult.Builder();
            builder.setCode(1004);
            builder.setMessage("OAID client init interrupted");
            listener.onInitFinished(builder.build());
        }
    }

    /**
     * The OAID passed here is an empty string when no valid value was obtained.
     */
    public interface OaidFetchListener {
        void onOaidFetched(OaidResult result, String oaid);
    }

    /**
     * Blocks the caller for up to 9100 ms, 100 ms beyond the task's own 9000 ms callback wait. The
     * inner wait therefore normally ends first, and its result is reported instead of the outer
     * timeout code 2003.
     */
    public void fetchOaid(OaidFetchListener listener, Context context) {
        Callable<ResultPair<OaidResult, String>> fetchTask = new Callable<ResultPair<OaidResult, String>>() {
            @Override
            public ResultPair<OaidResult, String> call() throws InterruptedException {
                String oaid = "";
                OaidLogger.debug("ExpOAIDClient " + "Fetch start");

                if (listener != null) {
                    // The SDK callback or one of the error paths releases the latch, letting the
                    // task wait for a callback that may arrive on another thread. The builder and
                    // stringBuilder carry the callback's outcome back to the task.
                    CountDownLatch latch = new CountDownLatch(1);
                    StringBuilder stringBuilder = new StringBuilder();
                    OaidResult.Builder builder = new OaidResult.Builder();

                    InvocationHandler handler = new InvocationHandler() {
                        // Every call on the proxy, whatever the method, lands here and returns
                        // null.
                        public Object invoke(Object proxy, Method method, Object[] args) {
                            OaidLogger.debug("ExpOAIDClientMSA Fetch Callback " + method.getName() + " invoked");

                            try {
                                String retValue = "";
                                // Two callback shapes are handled: OnSupport(boolean, supplier),
                                // read only when the flag is true, and onSupport(supplier).
                                if ("OnSupport".equals(method.getName())) {
                                    boolean supported = (Boolean) args[0];
                                    if (supported) {
                                        retValue = (String) supplierClass.getDeclaredMethod("getOAID").invoke(args[1]);
                                        OaidLogger.debug("ExpOAIDClient MSA Fetch OAID Result_1:" + retValue);
                                    }
                                } else if ("onSupport".equals(method.getName())) {
                                    retValue = (String) supplierClass.getDeclaredMethod("getOAID").invoke(args[0]);
                                    OaidLogger.debug("ExpOAIDClient MSA Fetch OAID Result_2:" + retValue);
                                }

                                // The latch is released only for a non-empty value, so an
                                // unsupported or empty callback leaves the task waiting until its
                                // 9000 ms limit.
                                if (retValue != null && retValue.length() > 0) {
                                    if (!invalidOaidValues.contains(retValue)) {
                                        stringBuilder.append(retValue);
                                    } else {
                                        builder.setCode(2005);
                                        builder.setMessage("OAID client fetch result is invalid");
                                    }
                                    latch.countDown();
                                }
                            } catch (Throwable throwable) {
                                // Any reflection or cast failure inside the callback is reported
                                // as code 2003 and releases the waiting task at once.
                                builder.setCode(2003);
                                builder.setMessage("OAID client fetch timeout");
                                latch.countDown();
                            }

                            return null;
                        }
                    };

                    try {
                        OaidLogger.debug("ExpOAIDClient Call MSA Interface(InitSdk) to Fetch OAID");
                        // msaClass and listenerClass come from a successful initOaid. Without one,
                        // msaClass is null, this line throws, and the catch below reports code
                        // 2002.
                        Method initSdkMethod = msaClass.getDeclaredMethod("InitSdk", Context.class, Boolean.TYPE, listenerClass);
                        // The proxy implements the SDK's listener interface through the handler
                        // above and is created with the app's class loader.
                        Object initResult = initSdkMethod.invoke(null, context, true, Proxy.newProxyInstance(context.getClassLoader(), new Class<?>[]{listenerClass}, handler));

                        if (initResult == null) {
                            OaidLogger.error("ExpOAIDClient 获取 OAID 接口返回值出错:无返回值");
                            builder.setCode(2002);
                            builder.setMessage("MSA interface error");
                            return ResultPair.create(builder.build(), "");
                        } else {
                            // A return value that is not an Integer would throw ClassCastException
                            // here, which the catch below reports as 2002.
                            int retCode = (int) initResult;

                            // Only return codes 1008614 and 1008610 go on to wait for the
                            // callback. Any other code is reported as 2001 with its errorMessage
                            // text.
                            if (1008614 != retCode && 1008610 != retCode) {
                                OaidLogger.error("ExpOAIDClient 获取 OAID 接口返回值出错:错误的返回值:" + retCode);
                                latch.countDown();

                                builder.setCode(2001);
                                builder.setMessage(errorMessage(retCode));
                                return ResultPair.create(builder.build(), "");
                            }
                        }
                    } catch (Throwable throwable) {
                        OaidLogger.error("ExpOAIDClient 获取 OAID 接口反射方法报错:" + throwable);
                        latch.countDown();
                        builder.setCode(2002);
                        builder.setMessage("MSA interface error");
                        return ResultPair.create(builder.build(), oaid);
                    }

                    // After a timely callback with a valid value, the code is set to 0. After a
                    // timeout or an invalid value, the builder keeps whatever the callback set,
                    // and the collected string is returned as it is.
                    if (latch.await(9000, TimeUnit.MILLISECONDS)) {
                        if (stringBuilder.length() > 0) {
                            builder.setCode(0);
                            builder.setMessage("NO ERROR");
                        }
                    }
                    return ResultPair.create(builder.build(), stringBuilder.toString());

                } else {
                    OaidLogger.error("ExpOAIDClient 请检查获取 OAID 监听回调是否正确设置");
                    throw new RuntimeException("fetchOAIDListener is null");
                }
            }
        };

        Future<ResultPair<OaidResult, String>> future = executor.submit(fetchTask);
        OaidResult errorResult;
        ResultPair<OaidResult, String> retValue;

        try {
            // On timeout the task is cancelled with interruption, which ends its latch wait.
            retValue = future.get(9100, TimeUnit.MILLISECONDS);
            listener.onOaidFetched(retValue.first, retValue.second);
            return;
        } catch (TimeoutException e) {
            OaidLogger.error("ExpOAIDClient fetchTask timed out");
            OaidResult.Builder result = new OaidResult.Builder();
            result.setCode(2003);
            result.setMessage("OAID client fetch timeout");
            errorResult = result.build();
            future.cancel(true);
        } catch (InterruptedException | ExecutionException e) {
            OaidLogger.error("ExpOAIDClient fetchTask failed " + e.getMessage());
            OaidResult.Builder result = new OaidResult.Builder();
            result.setCode(2004);
            result.setMessage("OAID client fetch interrupted");
            errorResult = result.build();
        }

        // Reached only from the two catch blocks, because the success path returns right after
        // notifying the listener.
        listener.onOaidFetched(errorResult, "");

    }


}
