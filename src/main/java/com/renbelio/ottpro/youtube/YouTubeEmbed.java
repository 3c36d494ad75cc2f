/*
 * The player page: YouTube's IFrame API in a WebView. ytCommand and ytSnapshot are the hooks that
 * YouTubeActivity calls through evaluateJavascript.
 */
package com.renbelio.ottpro.youtube;

final class YouTubeEmbed {
    static String origin(String packageName) { return "https://" + packageName; }

    static String html(String videoId, String packageName) {
        return "<!DOCTYPE html><html><body style='margin:0;background:#000'><div id='player'></div>"
                + "<script src='https://www.youtube.com/iframe_api'></script><script>"
                + "var player,err=0,blocked=false;"
                + "function onYouTubeIframeAPIReady(){player=new YT.Player('player',{width:'100%',height:'100%',videoId:'"
                + videoId.replaceAll("[^A-Za-z0-9_-]", "") + "',playerVars:{autoplay:1,controls:0,origin:'" + origin(packageName)
                + "'},events:{onError:function(e){err=e.data},onAutoplayBlocked:function(){blocked=true}}});}"
                + "function ytCommand(a){if(!player)return;"
                + "else if(a=='toggle'){player.getPlayerState()==1?player.pauseVideo():player.playVideo();}"
                + "else if(a=='forward')player.seekTo(player.getCurrentTime()+10,true);else if(a=='rewind')player.seekTo(player.getCurrentTime()-10,true);}"
                + "function ytSnapshot(){return {error:err,autoplayBlocked:blocked,state:player&&player.getPlayerState?player.getPlayerState():-1};}"
                + "</script></body></html>";
    }

    /**
     * Turns the error code that the page records from onError into a user message. An unlisted
     * code keeps its number, so 7 gives "Erro no player (7).".
     */
    static String errorMessage(int code) {
        switch (code) {
            case 2: return "Vídeo inválido.";
            case 5: return "O player não pôde reproduzir este vídeo.";
            case 100: return "Vídeo removido ou privado.";
            case 101: case 150: return "O dono do vídeo não permite reprodução fora do YouTube.";
            default: return "Erro no player (" + code + ").";
        }
    }
}
