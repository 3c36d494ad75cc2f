/*
 * Manages device activation against a remote panel and the resulting streaming-list login for the
 * app. On the login screen, installLogin shows a 7-character device ID and starts refresh. refresh
 * runs sync on a background thread, one call at a time, then updates the screen or moves on
 * through enterApp or restart. sync posts the device identity and a per-install secret to the
 * panel. When the panel assigns a playlist, it extracts the credentials and passes them to
 * authenticate, which writes the shared "ottpro_session" preferences that refresh and the other
 * activities read.
 */
package com.renbelio.ottpro.ui.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;

import org.json.JSONObject;

public final class RemoteActivation {
    private static final String PREF = "maxrebrands_device";
    private static final String MAIN = "com.renbelio.ottpro.TonnyStudioSlcMainActivity";
    private RemoteActivation() {}
    static SharedPreferences prefs(Context c){return c.getSharedPreferences(PREF,Context.MODE_PRIVATE);}

    public static String deviceCode(Context c){
        SharedPreferences p=prefs(c); String saved=p.getString("code","");
        // A stored code is only trusted at exactly 7 characters; sync overwrites it with whatever
        // the panel returns. Otherwise a code is derived locally each call without being saved.
        if(saved.length()==7)return saved;
        try{
            byte[]d=MessageDigest.getInstance("SHA-256").digest((TrialGenerator.deviceIdentity(c)+"|0").getBytes("UTF-8"));
            // Five digest bytes give 40 bits; shifting right by 5 leaves 35 bits, exactly enough
            // for 7 characters of 5 bits each.
            long n=0; for(int i=0;i<5;i++)n=(n<<8)|(d[i]&255); n>>=5; String code="";
            String alphabet="ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
            // The alphabet has 32 symbols, so the low 5 bits pick one; characters are prepended,
            // so the last 5 bits consumed become the first character.
            for(int i=0;i<7;i++){code=alphabet.charAt((int)(n&31))+code;n>>=5;}
            return code;
        }catch(Exception e){return "AGUARDE";}
    }
    /**
     * Synchronized so concurrent first calls cannot each generate and store a different secret.
     */
    private static synchronized String secret(Context c){
        String s=prefs(c).getString("secret","");
        if(s.length()==64)return s;
        byte[]b=new byte[32]; new SecureRandom().nextBytes(b); StringBuilder x=new StringBuilder();
        // 32 random bytes become 64 lowercase hex characters, which is the length checked above on
        // later calls.
        for(byte v:b)x.append(String.format(Locale.ROOT,"%02x",v&255)); s=x.toString();
        prefs(c).edit().putString("secret",s).commit(); return s;
    }
    public static JSONObject config(Context c)throws Exception{try(InputStream in=c.getAssets().open("config.json")){return new JSONObject(read(in));}}
    /**
     * Lines are joined without separators, and reading stops once at least 262144 characters are
     * collected; the last line may push past that limit. A null stream yields an empty string.
     */
    public static String read(InputStream in)throws Exception{if(in==null)return "";try(BufferedReader r=new BufferedReader(new InputStreamReader(in,"UTF-8"))){StringBuilder b=new StringBuilder();String l;while((l=r.readLine())!=null&&b.length()<262144)b.append(l);return b.toString();}}

    /**
     * Redireciona para a tela de login dedicada na inicialização.
     */
    public static boolean begin(Activity a){
        // enterApp sets this extra, so the main activity opened from login does not bounce back
        // here.
        if(a.getIntent().getBooleanExtra("mr_remote_checked",false))return false;
        Intent i=new Intent();
        i.setClassName(a,"com.renbelio.ottpro.ui.login.RenbeLioLoginActivity");
        i.putExtra("mr_startup_login",true);
        // The login screen is told up front whether the session is expired; refresh then refuses
        // to auto-enter while that extra is true.
        i.putExtra("mr_expired_login",ExpiredLogin.expired(a));
        a.startActivity(i);
        a.finish();
        return true;
    }

    /** True apenas quando o App inicia e decide se mostra o login. */
    public static boolean isStartupLogin(Activity a){
        return a.getIntent().getBooleanExtra("mr_startup_login",false);
    }

    public static void enterApp(Activity a){
        Intent i=new Intent();
        i.setClassName(a,MAIN);
        i.putExtra("mr_remote_checked",true);
        a.startActivity(i); a.finish();
    }

    /**
     * The lookup is by resource name at runtime, so a layout lacking the view yields no view;
     * every caller checks for null.
     */
    private static View view(Activity a,String name){return a.findViewById(a.getResources().getIdentifier(name,"id",a.getPackageName()));}

    /** Apenas o acesso inicial mostra o estado; a consulta silenciosa do ID não altera
        a tela nem interrompe com o teclado. */
    private static void checking(Activity a,boolean on){
        String[]ids={"edt_auth_user_name","edt_auth_password","btn_active","btn_trial"};
        for(String id:ids){View v=view(a,id);if(v!=null)v.setEnabled(!on);}
        View p=view(a,"activation_progress");if(p!=null)p.setVisibility(on?View.VISIBLE:View.GONE);
        TextView s=(TextView)view(a,"tv_state");
        if(on&&s!=null){s.setTextColor(Color.rgb(255,193,100));s.setText("Verificando sua ativação...");}
        // When turning off, the user-name field only gets focus if nothing else already holds it.
        if(!on&&a.getCurrentFocus()==null){View u=view(a,"edt_auth_user_name");if(u!=null)u.requestFocus();}
    }

    private static void recordError(Context c,Exception e){
        prefs(c).edit().putString("error",e.getMessage()==null?"Falha ao consultar o painel.":e.getMessage()).apply();
        // For a panel-managed device, any sync error also logs the session out, with a synchronous
        // commit.
        if(prefs(c).getBoolean("managed",false))c.getSharedPreferences("ottpro_session",Context.MODE_PRIVATE).edit().putBoolean("logged_in",false).commit();
    }

    // A consulta é serial. Se chegar outra chamada enquanto uma roda, ela será feita depois.
    private static volatile boolean refreshing=false; private static WeakReference<Activity> queuedRefresh;

    public static void refresh(Activity a){
        // Only the most recent waiting activity is kept; earlier queued requests are overwritten,
        // and the reference is weak so a closed screen is not retained.
        if(refreshing){queuedRefresh=new WeakReference<>(a);return;}
        refreshing=true;
        boolean input=view(a,"edt_auth_user_name")!=null;
        boolean startup=input&&isStartupLogin(a);
        if(startup)checking(a,true);
        new Thread(()->{
            // On failure the fallback result is computed before recordError, so it reflects
            // whether a managed session was logged in before the error logged it out.
            boolean ok,err=false;try{ok=sync(a);}catch(Exception e){ok=prefs(a).getBoolean("managed",false)&&a.getSharedPreferences("ottpro_session",Context.MODE_PRIVATE).getBoolean("logged_in",false);recordError(a,e);err=true;}
            boolean changed=ok,failure=err;
            a.runOnUiThread(()->{
                refreshing=false;
                Activity next=queuedRefresh==null?null:queuedRefresh.get();queuedRefresh=null;
                // A queued call for another live activity takes over: that screen restarts if it
                // is not a login screen and the session changed, otherwise it is refreshed. The
                // finished activity then skips its own updates.
                if(next!=null&&next!=a&&!next.isDestroyed()&&!next.isFinishing()){if(changed&&view(next,"edt_auth_user_name")==null)restart(next);else refresh(next);return;}
                if(a.isDestroyed()||a.isFinishing())return;
                TextView id=(TextView)a.findViewById(a.getResources().getIdentifier("tv_mac_hash_id","id",a.getPackageName()));
                if(id!=null)id.setText("ID: "+deviceCode(a));
                View retro=a.findViewById(a.getResources().getIdentifier("iv_retro_arcade","id",a.getPackageName()));
                if(retro!=null)retro.setVisibility(retroEnabled(a)?View.VISIBLE:View.GONE);
                if(input){
                    // Clearing the startup extra makes later periodic refreshes on this screen
                    // silent.
                    if(startup){checking(a,false);a.getIntent().putExtra("mr_startup_login",false);}
                    // The app is entered automatically only if sync succeeded, the login was not
                    // opened as expired, and the session says logged in.
                    if(!failure&&!a.getIntent().getBooleanExtra("mr_expired_login",false)&&a.getSharedPreferences("ottpro_session",Context.MODE_PRIVATE).getBoolean("logged_in",false)){enterApp(a);return;}
                }else if(changed){restart(a);return;}
                if(id!=null){
                    String m=prefs(a).getString("error","");
                    // A stored error message has priority; the startup prompt is shown only when
                    // no error is recorded.
                    if(!m.isEmpty()){TextView s=(TextView)a.findViewById(a.getResources().getIdentifier("tv_state","id",a.getPackageName()));if(s!=null)s.setText(m);}
                    else if(startup){TextView s=(TextView)view(a,"tv_state");if(s!=null)s.setText("Entre com sua conta ou ative pelo ID acima.");}
                }
            });
        },"device-refresh").start();
    }

    public static void installLogin(Activity a){
        TextView id=(TextView)a.findViewById(a.getResources().getIdentifier("tv_mac_hash_id","id",a.getPackageName()));
        if(id!=null){id.setText("ID: "+deviceCode(a));id.setTextSize(13);}
        String[]fields={"edt_auth_user_name","edt_auth_password"};
        for(String f:fields){
            EditText e=(EditText)view(a,f);
            // Center and enter keys are consumed on both press and release. The release focuses
            // the field and asks for the soft keyboard, so remote-control users can type.
            if(e!=null)e.setOnKeyListener((v,k,ev)->{if(k==KeyEvent.KEYCODE_DPAD_CENTER||k==KeyEvent.KEYCODE_ENTER||k==KeyEvent.KEYCODE_NUMPAD_ENTER){if(ev.getAction()==KeyEvent.ACTION_UP){e.requestFocus();InputMethodManager imm=(InputMethodManager)a.getSystemService(Activity.INPUT_METHOD_SERVICE);if(imm!=null)imm.showSoftInput(e,InputMethodManager.SHOW_IMPLICIT);}return true;}return false;});
        }
        refresh(a);
        // Re-checks every 15 seconds, but only while the window has focus. The loop ends once the
        // activity is finishing or destroyed. The Handler binds to the calling thread's looper, so
        // this must run on the main thread.
        final Activity target=a;final Handler h=new Handler();h.postDelayed(new Runnable(){public void run(){if(target.isFinishing()||target.isDestroyed())return;if(target.hasWindowFocus())refresh(target);h.postDelayed(this,15000);}},15000);
    }

    public static boolean retroEnabled(Context c){return prefs(c).getBoolean("retro_enabled",true);}
    /**
     * CLEAR_TASK with NEW_TASK drops every activity in the task before the main activity opens.
     */
    public static void restart(Activity a){Intent i=new Intent();i.setClassName(a,MAIN);i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);a.startActivity(i);a.finish();}

    private static boolean sync(Context c)throws Exception{
        // Trailing slashes are removed so the endpoint path joins with exactly one slash.
        JSONObject cfg=config(c); URL u=new URL(cfg.getString("panel_url").replaceAll("/+$","")+"/api/device-activation.php");
        HttpURLConnection h=(HttpURLConnection)u.openConnection(); h.setConnectTimeout(8000); h.setReadTimeout(10000); h.setUseCaches(false);
        h.setRequestMethod("POST"); h.setDoOutput(true); h.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
        h.setRequestProperty("X-App-Token",cfg.getString("app_token"));
        // The master token is read reflectively from a static field; a missing class or field
        // throws and fails the sync.
        String master=(String)Class.forName("com.renbelio.ottpro.data.AppConfigRenbeLio").getField("SECURITY_TOKEN").get(null);
        h.setRequestProperty("X-Master-Token",master);
        byte[]b=("identity="+TrialGenerator.deviceIdentity(c)+"&secret="+secret(c)).getBytes("UTF-8"); h.setFixedLengthStreamingMode(b.length);
        try(OutputStream o=h.getOutputStream()){o.write(b);} int code=h.getResponseCode();
        StringBuilder body=new StringBuilder(read(code<400?h.getInputStream():h.getErrorStream())); h.disconnect();
        if(code==403)throw new IOException("Dispositivo não autorizado. Consulte o administrador para cadastrar este ID.");
        if(code!=200)throw new IOException("Não foi possível consultar a ativação. Tentaremos novamente.");
        JSONObject r=new JSONObject(body.toString()); if(!r.optBoolean("ok"))throw new IOException("Ativação indisponível no painel.");
        // Every successful panel reply refreshes the code, the retro flag and the support data,
        // and clears any stored error, even when no assignment follows.
        prefs(c).edit().putString("code",r.getString("code")).putBoolean("retro_enabled",r.optBoolean("retro_enabled",true)).putString("support_phone",r.optString("support_phone","")).putLong("support_checked",System.currentTimeMillis()).remove("error").commit(); JSONObject a=r.optJSONObject("assignment");
        boolean wasManaged=prefs(c).getBoolean("managed",false);
        if(a==null){
            // sync returns true when the session state changed. Losing an assignment only counts
            // as a change if the device was managed.
            if(wasManaged){clearManaged(c);return true;}
            return false;
        }
        if(a.optInt("enabled",0)!=1){
            boolean loggedIn=c.getSharedPreferences("ottpro_session",Context.MODE_PRIVATE).getBoolean("logged_in",false);
            clearManaged(c);
            // managed stays true after the clear, so later errors still force logout. The result
            // tells the caller whether a logged-in user was just removed.
            prefs(c).edit().putBoolean("managed",true).putString("error","Ativação desabilitada no painel. Fale com o administrador.").commit();
            return loggedIn;
        }
        String playlist=a.getString("playlist_url"); String fp=sha256(playlist+"|"+a.optString("revision",""));
        // The fingerprint covers the playlist and its revision. When both are unchanged and the
        // user is still logged in, authentication is skipped.
        if(fp.equals(prefs(c).getString("fingerprint",""))&&c.getSharedPreferences("ottpro_session",Context.MODE_PRIVATE).getBoolean("logged_in",false))return false;
        // The device is marked managed before authenticating, so an authentication failure goes
        // through recordError and logs the session out.
        prefs(c).edit().putBoolean("managed",true).commit();
        Uri pu=Uri.parse(playlist); String user=pu.getQueryParameter("username"),pass=pu.getQueryParameter("password");
        if(user==null||user.isEmpty()||pass==null||pass.isEmpty())throw new IOException("Lista M3U sem usuário/senha. Revise o cadastro no painel.");
        String path=pu.getPath(); String server=pu.getScheme()+"://"+pu.getEncodedAuthority()+path.substring(0,path.lastIndexOf('/')+1);
        authenticate(c,server,user,pass); prefs(c).edit().putString("fingerprint",fp).remove("error").commit(); return true;
    }

    private static void clearManaged(Context c){
        c.getSharedPreferences("ottpro_session",Context.MODE_PRIVATE).edit()
                .putBoolean("logged_in",false).remove("username").remove("password").remove("server_url").commit();
        prefs(c).edit().remove("fingerprint").putBoolean("managed",false).commit();
        clearCache();
    }
    /**
     * Succeeds only for HTTP 200 with user_info.auth equal to 1 and status "active" in any case.
     * Every failure throws an IOException whose message refresh shows to the user.
     */
    public static void authenticate(Context c,String server,String user,String pass)throws Exception{
        server=server.replaceAll("/+$","")+"/";
        URL u=new URL(server+"player_api.php?username="+URLEncoder.encode(user,"UTF-8")+"&password="+URLEncoder.encode(pass,"UTF-8"));
        HttpURLConnection h=(HttpURLConnection)u.openConnection(); h.setConnectTimeout(10000); h.setReadTimeout(15000); h.setUseCaches(false);
        int code=h.getResponseCode(); StringBuilder body=new StringBuilder(read(code<400?h.getInputStream():h.getErrorStream())); h.disconnect();
        if(code!=200)throw new IOException("O servidor da lista respondeu HTTP "+code+".");
        JSONObject r=new JSONObject(body.toString()); JSONObject i=r.optJSONObject("user_info");
        if(i==null||i.optInt("auth",0)!=1||!"active".equalsIgnoreCase(i.optString("status","")))throw new IOException("A lista está inválida, inativa ou bloqueada. Fale com o administrador.");
        // exp_date is in Unix seconds; 0 or absent means no expiry. A value at or before the
        // current second is rejected.
        long exp=i.optLong("exp_date",0); if(exp>0&&exp<=System.currentTimeMillis()/1000)throw new IOException("A lista está vencida. Fale com o administrador.");
        c.getSharedPreferences("ottpro_session",Context.MODE_PRIVATE).edit()
                .putString("server_url",server).putString("username",user).putString("password",pass)
                .putString("exp_date",i.optString("exp_date","")).putBoolean("logged_in",true).commit();
        Class<?>cfg=Class.forName("com.renbelio.ottpro.data.AppConfigRenbeLio");
        // The new server is handed to the app's configuration singleton, and cached data is
        // cleared so nothing from a previous server remains.
        cfg.getMethod("setActiveDns",String.class).invoke(cfg.getField("INSTANCE").get(null),server); clearCache();
    }
    /**
     * Any failure to reach or run the cache clear is ignored.
     */
    private static void clearCache(){try{Class<?>k=Class.forName("com.renbelio.ottpro.data.RenbeLioCache");k.getMethod("clear").invoke(k.getField("INSTANCE").get(null));}catch(Exception ignored){}}
    /**
     * Returns 64 lowercase hex characters, which sync stores as the playlist fingerprint.
     */
    private static String sha256(String s)throws Exception{byte[]d=MessageDigest.getInstance("SHA-256").digest(s.getBytes("UTF-8"));StringBuilder b=new StringBuilder();for(byte x:d)b.append(String.format(Locale.ROOT,"%02x",x&255));return b.toString();}
}
