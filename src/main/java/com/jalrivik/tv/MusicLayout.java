/*
 * Builds and updates the music screen's views for a MusicScreen. mount lays out the top bar,
 * search row, tab row, status line and result list, then calls transport to append the player
 * strip with its controls and seek bar. The screen then fills the list by calling heading once,
 * followed by one track call per row. player and highlight copy the shared playback state onto the
 * strip and the rows. artist runs a channel-photo lookup on a single-thread executor and posts the
 * result back to the main thread; close cancels that lookup. The three nested classes draw the
 * shuffle and repeat glyphs, the animated playing bars and the rounded glass backgrounds used by
 * the buttons and rows.
 */
package com.jalrivik.tv;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.SystemClock;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.schabi.newpipe.extractor.Image;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.ServiceList;
import org.schabi.newpipe.extractor.channel.ChannelInfo;
import org.schabi.newpipe.extractor.channel.ChannelInfoItem;

/**
 * Holds view references that later refresh calls rewrite in place, so mount must run before any
 * method that reads screen.search, screen.results, the tabs or the player fields.
 */
final class MusicLayout {
    final MusicScreen screen;
    final MainActivity activity;
    final boolean phone;
    /**
     * The map is keyed by each tab's tag and keeps insertion order, so iterating it follows the
     * order of the tab bar.
     */
    final Map<String, Button> tabs = new LinkedHashMap<>();
    /**
     * Rows of the current list are keyed by track id, so a repeated id keeps only its last row.
     * That last row is the only one highlight can select.
     */
    final Map<String, View> trackRows = new HashMap<>();
    /**
     * Filled in step with trackRows inside track, so every row key also has a bars entry when
     * highlight looks one up.
     */
    final Map<String, PlayingBars> indicators = new HashMap<>();
    FrameLayout artist;
    ImageView artistImage;
    TextView artistName;
    /**
     * Records the last artist name that was requested, so artist can return early when asked for
     * the same name again.
     */
    String artistQuery = "";
    TextView playerArtist;
    ImageView playerCover;
    TextView endTime;
    /**
     * Records the last cover passed to Glide, so player reloads the artwork only when the cover
     * changes. Its initial value matches the no-track case, so nothing is loaded before a track
     * exists.
     */
    String playingCover = "";
    /**
     * Scope of the most recent artist lookup. A posted result is applied only if this field still
     * points to that lookup's scope.
     */
    MusicApi.Scope artScope;
    /**
     * Created lazily on the first lookup that reaches the network step. Because it has one thread,
     * lookups run one after another.
     */
    ExecutorService artWorker;
    MusicLayout(MusicScreen screen) {
        this.screen = screen;
        activity = screen.activity;
        // Portrait mode is read once here. Later layout and refresh calls keep using this value
        // even if the orientation changes.
        phone = DisneyUi.portrait(activity);
    }
    /**
     * Converts a layout size through screen.px. Every dimension in this class passes through here.
     */
    int px(float value) {
        return screen.px(value);
    }
    /**
     * Text views default to a single ellipsized line. Callers that need more lines, such as
     * artistName and nowPlaying, raise setMaxLines after this returns.
     */
    TextView text(String value, int size) {
        TextView text = DisneyUi.text(activity, value, size);
        text.setIncludeFontPadding(false);
        text.setMaxLines(1);
        text.setEllipsize(TextUtils.TruncateAt.END);
        text.setGravity(Gravity.CENTER_VERTICAL);
        return text;
    }
    /**
     * Wraps screen.button with a non-strong Glass background, fixed padding and a 13-unit text
     * size. A null icon leaves the button without a drawable.
     */
    Button button(String label, String tag, String icon, Runnable action) {
        Button button = screen.button(label, tag, action);
        button.setBackground(new Glass(px(18), false));
        button.setPadding(px(10), 0, px(10), 0);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(13));
        icon(button, icon);
        return button;
    }
    void icon(Button button, String icon) {
        // A null icon clears the left drawable. This lets player swap the play and pause glyphs by
        // calling this method again on the same button.
        button.setCompoundDrawablePadding(px(7));
        // transport icons keep their name, others map "list" and "audio" to their drawn glyphs
        button.setCompoundDrawables(icon == null ? null : icon.equals("play") || icon.equals("pause") || icon.equals("next") || icon.equals("previous") ? new CineStyle.Icon(icon, px(18), Color.WHITE) : new CineStyle.Icon(icon.equals("list") ? "epg" : icon.equals("audio") ? "headphones" : icon, px(18), Color.WHITE), null, null, null);
    }
    /**
     * Each child is appended to activity.body in order: top bar, search row, tabs, status line,
     * main row and, through transport, the player strip. The main row's weight of 1 makes it take
     * all the height the fixed-height rows leave free.
     */
    void mount() {
        activity.body.setPadding(px(phone ? 12 : 28), px(7), px(phone ? 12 : 28), px(8));
        // The brand label has a fixed width, so the weighted title that follows absorbs the rest
        // of the bar's width.
        LinearLayout bar = activity.row(); bar.setGravity(Gravity.CENTER_VERTICAL); TextView brand = text("Spotify", 24); brand.setTypeface(DisneyUi.font(activity, true)); BrandIcon.spotify(brand); bar.addView(brand, new LinearLayout.LayoutParams(px(phone ? 100 : 160), px(42)));
        View rule = new View(activity); rule.setBackgroundColor(0xff9faab4); LinearLayout.LayoutParams ruleLp=new LinearLayout.LayoutParams(px(1),px(30)); ruleLp.setMargins(px(12),0,px(12),0); bar.addView(rule, ruleLp);
        TextView title = text("Música", phone ? 21 : 30); title.setTypeface(DisneyUi.font(activity, true)); bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        // On phones the home and back buttons have no text, so the content descriptions give them
        // an accessible name.
        Button home = button(phone ? "" : "Início", "music-home", "home", () -> activity.home(false)); Button back = button(phone ? "" : "Voltar", "music-back", "back", activity::onBackPressed); home.setContentDescription("Início"); back.setContentDescription("Voltar"); bar.addView(home, new LinearLayout.LayoutParams(px(phone ? 40 : 92), px(36))); bar.addView(back, new LinearLayout.LayoutParams(px(phone ? 40 : 92), px(36))); activity.body.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px(42)));
        // The search field takes the box's remaining width through weight 1. The clear button
        // empties the field and moves focus back to it, and submit runs the same screen.runSearch
        // as the keyboard action.
        LinearLayout search = activity.row(); search.setGravity(Gravity.CENTER_VERTICAL); LinearLayout box = activity.row(); box.setGravity(Gravity.CENTER_VERTICAL); box.setBackground(new Glass(px(24),false)); TextView glyph = text("", 14); glyph.setCompoundDrawables(new CineStyle.Icon("search", px(22), Color.WHITE), null, null, null); glyph.setPadding(px(12), 0, 0, 0); box.addView(glyph, new LinearLayout.LayoutParams(px(42), ViewGroup.LayoutParams.MATCH_PARENT)); screen.search = new EditText(activity); screen.search.setId(View.generateViewId()); screen.search.setTag("music-search"); screen.search.setSingleLine(true); screen.search.setHint("Buscar músicas, álbuns ou artistas"); screen.search.setContentDescription("Buscar músicas, álbuns ou artistas"); screen.search.setTextColor(Color.WHITE); screen.search.setHintTextColor(0xffb9d7c3); screen.search.setTextSize(TypedValue.COMPLEX_UNIT_PX,px(phone?14:19)); screen.search.setPadding(0,0,px(6),0); screen.search.setBackgroundColor(Color.TRANSPARENT); screen.search.setInputType(InputType.TYPE_CLASS_TEXT); screen.search.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEARCH); box.addView(screen.search, new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1)); Button clear=button("×","music-search-clear",null,()->{screen.search.setText(""); screen.search.requestFocus();}); clear.setContentDescription("Limpar pesquisa"); clear.setBackgroundColor(Color.TRANSPARENT); box.addView(clear,new LinearLayout.LayoutParams(px(36),ViewGroup.LayoutParams.MATCH_PARENT)); search.addView(box,new LinearLayout.LayoutParams(0,px(40),1)); Button submit=button("Buscar","music-search-submit",null,screen::runSearch); submit.setSelected(true); LinearLayout.LayoutParams go=new LinearLayout.LayoutParams(px(88),px(40)); go.leftMargin=px(8); search.addView(submit,go); activity.body.addView(search, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,px(44)));
        // The four arrays are read with the same index, so label, tag, icon and action must stay
        // aligned. On phones the tabs share the width equally and have no icons; otherwise the
        // third tab is 126 wide and the others are 106.
        LinearLayout tabbar = activity.row(); String[] labels={"Músicas","Álbuns","Biblioteca","Fila"},keys={"music-tab-songs","music-tab-albums","music-library","music-queue"},icons={"audio","layers","grid","list"}; Runnable[] actions={screen::searchSongsUI,screen::searchAlbumsUI,screen::showLibrary,screen::showQueue}; for(int i=0;i<labels.length;i++){Button b=button(labels[i],keys[i],phone?null:icons[i],actions[i]); tabs.put(keys[i],b); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(phone?0:px(i==2?126:106),px(34),phone?1:0); lp.rightMargin=px(6); tabbar.addView(b,lp);} activity.body.addView(tabbar,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,px(36)));
        // Only on television, the search field is handed to LoginKeyboardController together with
        // the back button, the first tab and the submit button.
        if(DisneyUi.television(activity))LoginKeyboardController.installSearch(screen.search,back,tabbar.getChildAt(0),submit);
        // A search is accepted either from the IME search action or from a hardware Enter
        // key-down. For example, an Enter key-up with a different action id returns false, so the
        // default editor handling still runs.
        screen.search.setOnEditorActionListener((view,id,event)->{if(id!=EditorInfo.IME_ACTION_SEARCH&&(event==null||event.getAction()!=KeyEvent.ACTION_DOWN||event.getKeyCode()!=KeyEvent.KEYCODE_ENTER)) return false; screen.runSearch(); return true;});
        screen.status=text("",11); screen.status.setTag("music-status"); activity.body.addView(screen.status,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,px(16)));
        // The main row is weighted to fill the height left between the status line and the player
        // strip. Inside it, the scroll view in turn takes the full width.
        LinearLayout center = activity.row(); center.setTag("music-main"); center.setGravity(Gravity.TOP);
        // The artist frame stacks a center-cropped image, a top-to-bottom gradient shade and the
        // bottom-aligned name. Outline clipping rounds the image to the frame's background shape.
        artist = new FrameLayout(activity); artist.setTag("music-artist"); artist.setBackground(new CinemaStyle.Surface(0xff1db954,px(18),false)); artist.setClipToOutline(true); artist.setForeground(new CinemaStyle.Surface(0xff1db954,px(18),true)); artistImage=new ImageView(activity); artistImage.setScaleType(ImageView.ScaleType.CENTER_CROP); artist.addView(artistImage,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT)); View shade=new View(activity); shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[]{0xa0050b07,0x00050b07,0xff050b07})); artist.addView(shade,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT)); artistName=text("Sua música",26); artistName.setMaxLines(2); artistName.setTypeface(DisneyUi.font(activity,true)); artistName.setTextColor(Color.WHITE); artistName.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL); artistName.setPadding(px(8),0,px(8),px(14)); artist.addView(artistName,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        // fillViewport stretches the results column to at least the scroll view's height, even
        // when the list is short.
        screen.scroll=new ScrollView(activity); screen.scroll.setTag("music-list-scroll"); screen.scroll.setFillViewport(true); screen.scroll.setVerticalScrollBarEnabled(false); screen.results=activity.column(); screen.results.setTag("music-results"); screen.results.setPadding(px(2),px(2),px(2),px(4)); screen.scroll.addView(screen.results,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)); center.addView(screen.scroll,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1)); activity.body.addView(center,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1)); transport();
    }
    /**
     * The strip is 146 high on phones, where the controls sit in a second row, and 90 high
     * elsewhere, where the controls sit to the right of the track info in the top row.
     */
    void transport(){
        screen.transport=activity.column(); screen.transport.setTag("music-player"); screen.transport.setPadding(px(12),px(9),px(12),px(6)); screen.transport.setBackground(new Glass(px(26),true)); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,px(phone?146:90)); lp.topMargin=px(6); activity.body.addView(screen.transport,lp); LinearLayout top=activity.row(); top.setGravity(Gravity.CENTER_VERTICAL); playerCover=screen.cover(""); DisneyUi.clip(playerCover, 12); top.addView(playerCover,new LinearLayout.LayoutParams(px(phone?42:44),px(phone?42:44))); LinearLayout info=activity.column(); info.setPadding(px(10),0,px(12),0); screen.nowPlaying=text("Escolha uma música",phone?15:18); screen.nowPlaying.setTag("music-now-playing"); screen.nowPlaying.setTypeface(DisneyUi.font(activity,true)); screen.nowPlaying.setMaxLines(2); info.addView(screen.nowPlaying,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,px(26))); playerArtist=text("",12); playerArtist.setTextColor(0xffb9d7c3); info.addView(playerArtist,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,px(18))); top.addView(info,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        // The button array and the labels array share indices, and index 2 is always the play
        // button. It is made 102 wide, or given weight 2 on phones, and 42 high instead of 36.
        LinearLayout controls=activity.row(); controls.setGravity(Gravity.CENTER_VERTICAL); screen.shuffleButton=button("","music-shuffle",null,()->screen.player.shuffle()); screen.playButton=button("Pausar","music-play","pause",()->screen.player.toggle()); screen.repeatButton=button("","music-repeat",null,()->screen.player.repeat()); screen.shuffleButton.setCompoundDrawables(new TransportIcon(false,px(21)),null,null,null); screen.repeatButton.setCompoundDrawables(new TransportIcon(true,px(21)),null,null,null); Button[] music={screen.shuffleButton,button("","music-previous","previous",()->screen.player.previous()),screen.playButton,button("","music-next","next",()->screen.player.next()),screen.repeatButton,button("","music-player-queue","list",screen::showQueue),button("","music-current-options","settings",()->{if(screen.state.current()!=null)screen.trackOptions(screen.state.current());})}; String[] labels={"Aleatório","Anterior","Reproduzir","Próxima","Repetir","Fila","Opções"}; for(int i=0;i<music.length;i++){Button b=music[i]; b.setContentDescription(labels[i]); b.setPadding(px(10),0,px(10),0); LinearLayout.LayoutParams ml=new LinearLayout.LayoutParams(phone?0:px(i==2?102:43),px(i==2?42:36),phone?(i==2?2f:1f):0f); ml.setMargins(px(2),0,px(2),0); controls.addView(b,ml);} screen.playButton.setSelected(true); screen.transport.addView(top,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,px(phone?54:46))); if(phone)screen.transport.addView(controls,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,px(48))); else top.addView(controls,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.MATCH_PARENT));
        // The volume button opens a dialog holding a SeekBar whose range runs from 0 to the music
        // stream's maximum. Only user changes are written back to the stream, with flags 0. The
        // dialog is stored in screen.dialog.
        LinearLayout progress=activity.row(); progress.setGravity(Gravity.CENTER_VERTICAL); screen.positionText=text("0:00",11); progress.addView(screen.positionText,new LinearLayout.LayoutParams(px(40),ViewGroup.LayoutParams.MATCH_PARENT)); screen.seek=new SeekBar(activity); screen.seek.setId(View.generateViewId()); screen.seek.setTag("music-seek"); screen.seek.setContentDescription("Posição da música"); screen.seek.setMax(1000); screen.seek.setKeyProgressIncrement(30); screen.seek.setProgressTintList(ColorStateList.valueOf(0xff1db954)); screen.seek.setThumbTintList(ColorStateList.valueOf(0xff1db954)); progress.addView(screen.seek,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1)); endTime=text("0:00",11); endTime.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL); progress.addView(endTime,new LinearLayout.LayoutParams(px(40),ViewGroup.LayoutParams.MATCH_PARENT)); Button volume=button("","music-volume","audio",()->{final AudioManager audio=(AudioManager)activity.getSystemService(Context.AUDIO_SERVICE); SeekBar level=new SeekBar(activity); level.setMax(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)); level.setProgress(audio.getStreamVolume(AudioManager.STREAM_MUSIC)); level.setContentDescription("Volume da música"); level.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){public void onProgressChanged(SeekBar b,int x,boolean user){if(user)audio.setStreamVolume(AudioManager.STREAM_MUSIC,x,0);}public void onStartTrackingTouch(SeekBar b){}public void onStopTrackingTouch(SeekBar b){}}); screen.dialog=new AlertDialog.Builder(activity).setTitle("Volume").setView(level).setPositiveButton("Fechar",null).create(); screen.dialog.show();}); volume.setCompoundDrawables(new CineStyle.Icon("audio",px(18),Color.WHITE),null,null,null); volume.setContentDescription("Volume"); progress.addView(volume,new LinearLayout.LayoutParams(px(40),px(28))); screen.transport.addView(progress,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,px(28)));
        // Progress is per-mille of the track duration. For example, a duration of 200000 at
        // progress 250 gives 200000*250/1000L = 50000. During a touch drag, dragging suppresses
        // per-step seeks and a single seek happens on release. Key steps of 30, which is 3%, seek
        // at once because dragging stays false.
        screen.seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){public void onProgressChanged(SeekBar b,int p,boolean u){if(u&&!screen.dragging&&screen.player!=null)screen.player.seek(screen.player.duration()*p/1000L);}public void onStartTrackingTouch(SeekBar b){screen.dragging=true;}public void onStopTrackingTouch(SeekBar b){screen.dragging=false; if(screen.player!=null)screen.player.seek(screen.player.duration()*b.getProgress()/1000L);}});
    }
    /**
     * Maps screen.view onto a tab tag. "queue" selects the queue tab, "albums" or "album" the
     * albums tab, and "songs" or "search" the songs tab. Any other view, including one that is not
     * recognised, selects the library tab.
     */
    void navigation(){
        String selected=screen.view.equals("queue")?"music-queue":(screen.view.equals("albums")||screen.view.equals("album"))?"music-tab-albums":(screen.view.equals("songs")||screen.view.equals("search"))?"music-tab-songs":"music-library";
        // Exactly one tab ends up selected, and its Glass background switches to the highlighted
        // fill and halo.
        for(Map.Entry<String,Button> entry:tabs.entrySet()) entry.getValue().setSelected(entry.getKey().equals(selected));
    }
    /**
     * Clears both row maps and re-syncs the tabs before a new list is built. It must run before
     * that list's track calls, or ids from the previous list would stay highlightable.
     */
    void heading(String label,int count){
        trackRows.clear(); indicators.clear(); navigation(); LinearLayout row=activity.row(); TextView title=text(label,18); title.setTypeface(DisneyUi.font(activity,true)); row.addView(title,new LinearLayout.LayoutParams(0,px(30),1)); TextView total=text(count+" resultados",12); total.setTextColor(0xffb9d7c3); row.addView(total,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,px(30))); screen.results.addView(row);
    }
    /**
     * position is the index into visible, and the row and button tags include it. In album view
     * the title is numbered from position+1. Track duration is in seconds and is multiplied by
     * 1000 for MusicScreen.time, so 215 is shown as the time for 215000. Unavailable tracks are
     * drawn at 0.45 alpha and cannot be clicked or focused.
     */
    void track(MusicModels.Track track,List<MusicModels.Track> visible,int position){
        // Clicks do nothing until screen.ready() is true and a player exists. In queue view,
        // position is mapped through state.order before jump; other views pass the visible list to
        // select. Focus on the text block marks the whole row as activated, which Glass draws like
        // focus. highlight runs after each appended row, so a new row shows the playing state at
        // once.
        LinearLayout row=activity.row(); row.setTag("music-track-"+position); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(px(10),px(5),px(8),px(5)); row.setBackground(new Glass(px(14),false)); trackRows.put(track.id,row); row.addView(screen.cover(track.cover),new LinearLayout.LayoutParams(px(40),px(40))); PlayingBars animated=new PlayingBars(activity); animated.setTag("music-playing-bars-"+position); row.addView(animated,new LinearLayout.LayoutParams(px(26),ViewGroup.LayoutParams.MATCH_PARENT)); indicators.put(track.id,animated); LinearLayout text=activity.column(); text.setGravity(Gravity.CENTER_VERTICAL); TextView name=text((screen.view.equals("album")?(position+1)+". ":"")+track.name,phone?14:17); name.setTypeface(DisneyUi.font(activity,true)); text.addView(name,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,px(22))); TextView detail=text(track.artist,phone?11:13); detail.setTextColor(0xffb9d7c3); text.addView(detail,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,px(17))); DisneyUi.focus(text,false); text.setBackgroundColor(Color.TRANSPARENT); text.setOnFocusChangeListener((item,focused)->row.setActivated(focused)); text.setTag("music-play-track-"+position); text.setContentDescription(track.name+", "+track.artist+(track.unavailable?", indisponível":". Reproduzir")); text.setEnabled(!track.unavailable); text.setFocusable(!track.unavailable); text.setAlpha(track.unavailable?.45f:1f); text.setOnClickListener(item->{if(screen.ready()&&screen.player!=null){if(screen.view.equals("queue")) screen.player.jump(screen.state.order.get(position)); else screen.player.select(visible, position);}}); row.addView(text,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1)); TextView duration=text(track.duration>0?MusicScreen.time(track.duration*1000L):"",12); duration.setTextColor(0xffb9d7c3); row.addView(duration,new LinearLayout.LayoutParams(px(36),ViewGroup.LayoutParams.MATCH_PARENT)); Button options=button("•••","music-track-options-"+position,null,()->{if(screen.view.equals("queue"))screen.queueOptions(position);else screen.trackOptions(track);}); options.setContentDescription("Opções de "+track.name); options.setEnabled(!track.unavailable); row.addView(options,new LinearLayout.LayoutParams(px(39),px(36))); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,px(50)); lp.bottomMargin=px(4); screen.results.addView(row,lp); highlight();
    }
    /**
     * Only the row whose id equals the current track's id is selected and shows its bars. The bars
     * animate only while the engine reports that it is playing; other rows keep their bars
     * INVISIBLE, so their space is still reserved.
     */
    void highlight(){MusicModels.Track current=screen.state.current(); for(Map.Entry<String,View> entry:trackRows.entrySet()){boolean selected=current!=null&&current.id.equals(entry.getKey()); entry.getValue().setSelected(selected); PlayingBars bars=indicators.get(entry.getKey()); bars.setVisibility(selected?View.VISIBLE:View.INVISIBLE); bars.setPlaying(selected&&screen.player!=null&&screen.player.engine!=null&&screen.player.engine.isPlaying());}}
    /**
     * Refreshes the strip from screen.state. state.repeat must be 0, 1 or 2 because it indexes the
     * three description words, and any value above 0 marks repeat as selected. The play button's
     * text is empty on phones. Its glyph follows wantsPlayback, not whether the engine is actually
     * playing. The end time falls back to 0 when there is no player.
     */
    void player(){MusicModels.Track track=screen.state.current(); screen.nowPlaying.setText(track==null?"Escolha uma música":track.name); playerArtist.setText(track==null?"":track.artist); String cover=track==null?"":track.cover; if(!cover.equals(playingCover)){playingCover=cover; Glide.with(activity).load(MusicConfig.artwork(cover)).placeholder(new CineStyle.Icon("headphones",DisneyUi.px(activity,48),0xff1db954)).into(playerCover);} screen.playButton.setText(phone?"":screen.state.wantsPlayback?"Pausar":"Ouvir"); icon(screen.playButton,screen.state.wantsPlayback?"pause":"play"); screen.shuffleButton.setText(""); screen.repeatButton.setText(""); screen.shuffleButton.setSelected(screen.state.shuffle); screen.repeatButton.setSelected(screen.state.repeat>0); screen.shuffleButton.setContentDescription("Aleatório: "+(screen.state.shuffle?"sim":"não")); screen.repeatButton.setContentDescription("Repetir: "+new String[]{"não","todas","uma"}[screen.state.repeat]); screen.positionText.setText(MusicScreen.time(screen.state.position)); endTime.setText(MusicScreen.time(screen.player==null?0:screen.player.duration())); highlight();}
    // Shows the artist name and looks up a channel photo in the background (not on phones)
    void artist(String name,String cover){if(phone||name==null||name.trim().isEmpty()||name.equals(artistQuery))return; artistQuery=name; artistName.setText(name); Glide.with(activity).load(MusicConfig.artwork(cover)).placeholder(new CineStyle.Icon("headphones",DisneyUi.px(activity,48),0xff1db954)).into(artistImage); if(artScope!=null)artScope.cancel(); if(screen.api==null)return; if(artWorker==null)artWorker=Executors.newSingleThreadExecutor(); MusicApi.Scope scope=new MusicApi.Scope(15000L); artScope=scope; artWorker.submit(()->{try{String url=screen.api.nativeCall(scope,()->{for(InfoItem item:screen.api.search(name,"music_artists").getInitialPage().getItems())if(item instanceof ChannelInfoItem&&item.getName().equalsIgnoreCase(name)){String fallback=bestImage(item.getThumbnails()); try{ChannelInfo channel=ChannelInfo.getInfo(ServiceList.YouTube,item.getUrl()); String photo=bestImage(channel.getAvatars()); return photo.isEmpty()?fallback:photo;}catch(Exception channelError){return fallback;}} return "";}); screen.main.post(()->{if(screen.active&&artScope==scope&&!url.isEmpty()){artistImage.setTag("artist-photo"); Glide.with(activity).load(MusicConfig.artwork(url)).into(artistImage);}});}catch(Exception ignored){}});}
    // URL of the widest image, or empty when there is none
    static String bestImage(List<Image> images){return images.stream().max(Comparator.comparingInt(Image::getWidth)).map(Image::getUrl).orElse("");}
    /**
     * Cancels the pending artist lookup and interrupts its worker thread. A result that is still
     * posted after this is skipped unless screen.active holds and its scope is still the current
     * one.
     */
    void close(){if(artScope!=null)artScope.cancel(); if(artWorker!=null)artWorker.shutdownNow();}
    /**
     * Draws the shuffle glyph or, when repeatIcon is true, the repeat glyph as stroked paths on a
     * 24 by 24 grid scaled to the bounds. Its bounds are fixed to size by size at construction.
     */
    static final class TransportIcon extends Drawable{
        /**
         * Shuffle draws two crossing curves with arrowheads at the right end. Repeat draws two
         * looping strokes, each ending in an arrowhead. The 1.7 stroke is in grid units, so it
         * scales with the icon. Alpha and colour filters are ignored, so the glyph always draws in
         * the paint's colour.
         */
        final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG); final boolean repeat; TransportIcon(boolean repeatIcon,int size){repeat=repeatIcon; setBounds(0,0,size,size); paint.setColor(Color.WHITE); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.7f);} @Override public void draw(Canvas canvas){canvas.save(); canvas.scale(getBounds().width()/24f,getBounds().height()/24f); Path path=new Path(); if(repeat){path.moveTo(5,17); path.cubicTo(0,17,0,5,7,5); path.lineTo(19,5); path.moveTo(15,1); path.lineTo(19,5); path.lineTo(15,9); path.moveTo(19,7); path.cubicTo(24,7,24,19,17,19); path.lineTo(5,19); path.moveTo(9,15); path.lineTo(5,19); path.lineTo(9,23);} else {path.moveTo(1,5); path.cubicTo(12,5,11,19,21,19); path.moveTo(17,15); path.lineTo(21,19); path.lineTo(17,23); path.moveTo(1,19); path.cubicTo(12,19,11,5,21,5); path.moveTo(17,1); path.lineTo(21,5); path.lineTo(17,9);} canvas.drawPath(path,paint); canvas.restore();} @Override public void setAlpha(int value){} @Override public void setColorFilter(ColorFilter filter){} @Override public int getOpacity(){return PixelFormat.TRANSLUCENT;}
    }
    /**
     * Three bars that wave while playing and sit at a flat 30% height when stopped. They are
     * hidden from accessibility because the row's text already names the track.
     */
    static final class PlayingBars extends View{
        /**
         * Bar size is min(68% of width, 60% of height), and the three bars are centred in the
         * view. With width 26 and height 50, size = min(17.68, 30) = 17.68 and gap = 3.536. Each
         * bar is one gap wide with one gap between bars, so together they span exactly size. While
         * playing, each height is 25% to 100% of size, following a sine whose phase advances once
         * per 220 ms and is offset 1.9 per bar. Redraws keep coming only while the view is playing
         * and shown.
         */
        final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG); boolean playing; PlayingBars(Context context){super(context); paint.setColor(0xff1db954); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);} void setPlaying(boolean value){if(playing!=value){playing=value; invalidate();}} @Override protected void onDraw(Canvas canvas){super.onDraw(canvas); float size=Math.min(getWidth()*.68f,getHeight()*.6f),gap=size/5f,left=(getWidth()-size)/2f,bottom=(getHeight()+size)/2f; double phase=SystemClock.uptimeMillis()/220.0; for(int i=0;i<3;i++){float height=size*(playing?.25f+(float)((Math.sin(phase+i*1.9)+1)/2)*.75f:.3f); canvas.drawRoundRect(left+i*gap*2,bottom-height,left+i*gap*2+gap,bottom,gap*.25f,gap*.25f,paint);} if(playing&&isShown())postInvalidateOnAnimation();}
    }
    /**
     * Rounded translucent background used by the buttons, track rows and player strip. It reacts
     * to focused, activated and selected states. strong selects the gradient-shaded border
     * variant.
     */
    static final class Glass extends Drawable {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final float radius;
        final boolean strong;
        boolean focus;
        boolean selected;

        Glass(float radius, boolean strong) {
            this.radius = radius;
            this.strong = strong;
        }

        /**
         * Returning true makes the view pass its drawable state to onStateChange.
         */
        @Override
        public boolean isStateful() {
            return true;
        }

        @Override
        protected boolean onStateChange(int[] states) {
            // Both flags are reset before the scan, so a state that has been removed clears the
            // highlight. Focused and activated both count as focus.
            focus = false;
            selected = false;
            for (int state : states) {
                if (state == android.R.attr.state_focused || state == android.R.attr.state_activated) focus = true;
                if (state == android.R.attr.state_selected) selected = true;
            }
            invalidateSelf();
            // The drawable always reports a change and redraws, even when neither flag changed.
            return true;
        }

        @Override
        public void draw(Canvas canvas) {
            // Drawing uses bounds inset by 2, so the resting border stroke of 1 or 2 stays inside
            // the view.
            RectF rect = new RectF(getBounds());
            rect.inset(2, 2);
            paint.setStyle(Paint.Style.FILL);
            // The fill is a vertical gradient whose top colour switches when the drawable is
            // focused or selected.
            paint.setShader(new LinearGradient(0, rect.top, 0, rect.bottom, new int[]{selected || focus ? 0xf0154b2c : 0xe00d2115, 0xf0051009}, null, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(rect, radius, radius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setShader(null);
            boolean active = focus || selected;
            // When active, three halo strokes of width 9, 6 and 3 are drawn widest first, so the
            // colour builds up toward the edge.
            for (int i = 3; active && i > 0; i--) {
                paint.setStrokeWidth(3 * i);
                paint.setColor(0x301db954);
                canvas.drawRoundRect(rect, radius, radius, paint);
            }
            // The final border is 2 wide when active and 1 wide otherwise. The strong variant uses
            // a shader and ignores the active colour switch.
            paint.setStrokeWidth(active ? 2 : 1);
            if (strong) paint.setShader(new LinearGradient(rect.left, rect.top, rect.right, rect.bottom, new int[]{0xff1db954, 0xff1db954, 0xff1db954}, null, Shader.TileMode.CLAMP));
            else paint.setColor(active ? 0xff1ed760 : 0xff2b5c3e);
            canvas.drawRoundRect(rect, radius, radius, paint);
            // Leaves the shared Paint without a shader for the next draw.
            paint.setShader(null);
        }

        @Override
        public void setAlpha(int value) {
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public void getOutline(Outline outline) {
            // The outline uses the full bounds with the same radius, so shadows and outline
            // clipping follow the rounded shape.
            outline.setRoundRect(getBounds(), radius);
        }
    }
}
