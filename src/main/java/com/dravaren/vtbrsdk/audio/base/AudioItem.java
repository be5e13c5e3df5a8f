/*
 * Describes one sound to play: its path, whether it comes from app assets or elsewhere, start
 * offset, looping, role type, priority and id. Fields are set only through the nested Builder and
 * are read-only through the getters afterwards.
 */
package com.dravaren.vtbrsdk.audio.base;

/**
 * 音频资源项
 */
public class AudioItem {
    /**
     * Role codes 0 to 3, matching the voice, bgm, effect and view-click lists of AudioConfig.
     */
    public static final int TYPE_VOICE = 0;
    public static final int TYPE_BGM = 1;
    public static final int TYPE_EFFECT = 2;
    public static final int TYPE_VIEW_CLICK = 3;

    // 循环播放标志位
    public static final int LOOP_MODE = 1;

    /** 文件路径 */
    private String filePath = "";
    /** 开始播放时间 */
    private float startTime = 0F;
    /** 循环 */
    private boolean isLoop = false;
    /** 是否是本地文件 */
    private boolean isLocal = true;
    /** 类型 */
    private int type = TYPE_VOICE;
    /** 优先级 */
    private int priority = 0;
    /** 标识ID */
    private int id = 0;

    public String getFilePath(){return filePath;}
    public float getStartTime(){return startTime;}
    public boolean isLoop(){return isLoop;}
    public boolean isLocal(){return isLocal;}
    public int getType(){return type;}
    public int getPriority(){return priority;}
    public int getId(){return id;}

    @Override
    public String toString(){
        // Only path, type and priority appear; start time, loop, local flag and id are left out.
        return "[" + "filePath=" + filePath + ", type=" + type
                + ", priority=" + priority + "]";
    }

    /**
     * Holds a single AudioItem and edits it in place; build returns that same instance, so setters
     * called after build still change the built item, and two build calls return one object.
     */
    public static class Builder{
        private AudioItem audio = new AudioItem();

        public AudioItem build(){
            return audio;
        }

        public Builder setFilePath(String path){
            audio.filePath = path;
            return this;
        }

        public Builder setStartTime(float time){
            audio.startTime = time;
            return this;
        }

        public Builder setLoop(boolean loop){
            audio.isLoop = loop;
            return this;
        }

        public Builder setLocal(boolean local){
            audio.isLocal = local;
            return this;
        }

        public Builder setType(int type){
            audio.type = type;
            return this;
        }

        public Builder setPriority(int priority){
            audio.priority = priority;
            return this;
        }

        public Builder setId(int id){
            audio.id = id;
            return this;
        }

    }
}
