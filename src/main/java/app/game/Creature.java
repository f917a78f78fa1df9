/*
 * Models one map actor: its tile and pixel position, its animation, and its combat, AI and
 * scripted movement. A per-tick update advances the animation counters and then acts on the mode
 * held in state[9]. Mode 1 moves and probes attack reach, 4 attacks, 2 is hurt, 3 is dying, and 0
 * and 6 wait; when an animation loop ends, performAction picks the next mode. Damage flows from
 * attack through calcDamage to takeDamage, then to dropLoot on a kill. Scripted actions drive
 * followPath and triggers instead of the AI, and readState/writeState save and restore the arrays
 * in a fixed order.
 */
package app.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * stats stays null until loadStats or readState. Index 0 is current health and 17 the maximum,
 * which loadStats copies from 0. Render, update and calcDamage read it directly, so creatures that
 * fight need stats loaded first.
 */
public class Creature implements Entity { protected int[] stats=null;
  /**
   * pos holds pixel x/y (0,1), a trigger countdown (2), tick counters for the animation and the
   * overlay (3,4), the animation index (5; -1 means not drawn), the type index (6), the last
   * damage shown and its critical flag (7,8), and the frame (9). state holds the current and home
   * tile (0-3), a cooldown (4), the event id (7), facing (8), mode (9), a think delay (10), the
   * health-bar timer (12), a health-percent trigger (16), the overlay frame (17) and the stat
   * record (18).
   */
  protected short[] pos, state;
  /**
   * Attack box of the current frame, relative to pixel position; loadFrameBox refills it whenever
   * the frame changes.
   */
  private short boxX1,
    boxY1;
  protected short boxX2,
    boxY2;
  /**
   * Hit box taken from the first frame of animation 0; isTargetInRange tests other creatures'
   * attack boxes against it.
   */
  protected short hitX1,
    hitY1,
    hitX2,
    hitY2;
  /**
   * One frame list per animation; the index is facing plus four times the mode, so animation
   * 16+facing is the attack set.
   */
  protected short[][] frames;
  protected short[] overlay;
  protected int typeInfo,
	timer;
  protected GameScreen world;
  /**
   * Multipliers on the animation and overlay tick intervals; frameMul is reloaded from frame
   * flags.
   */
  protected byte animMul,
    frameMul;
  boolean canMove=true;

  private byte imageType=-1;
  /**
   * Draws an icon above the creature; the stun skill sets it, and setState clears it for every
   * mode except 6.
   */
  private boolean showIcon;
  /**
   * Index of the hurt effect sprite while in mode 2; -1 means no effect.
   */
  private byte hurtFrame=-1;

  /**
   * Cursor into path for followPath: next waypoint, ticks spent on the current segment, and the
   * facing at the end of the last segment.
   */
  public int
    pathIndex=0,
    stepCount=0,
    lastDirection=0;
  public Vector path=new Vector();

  /**
   * Last result of checkCollision; only a change sets dirty bit 4.
   */
  private boolean lastValid;


  /**
   * Percent chance for each loot slot stats[7..11], tried in order by dropLoot.
   */
  private static final int[] dropChances={
    15,
    10,
    6,
    5,
    4};

  /**
   * Sizes of zero or less fall back to 10 and 20; later methods index pos up to 9 and state up to
   * 18, so the arrays must cover those. pos[5]=-1 keeps the creature undrawn until setState picks
   * an animation.
   */
  public Creature(GameScreen world,int posCount,int stateCount){
    this.world=world;
    if(posCount<=0)posCount=10;
    if(stateCount<=0)stateCount=20;
    pos=new short[posCount];
    state=new short[stateCount];
    pos[5]=-1;
    frameMul=animMul=1;
  }

  /**
   * True when no animation is chosen or the creature is dying; the argument plays no part.
   */
  boolean isIdle(boolean flag){
    if(pos[5]<0)return true;
    if(state[9]==3)return true;
    return false;
  }

  /**
   * Animated creatures with no animation never overlap; otherwise a 16x16 box centred on the
   * converted position is tested.
   */
  boolean overlapsRect(short[] a){
    if(frames!=null&&isIdle(false))return false;
    short[] b=world.convertPosition(pos[0],pos[1],null,false);
    return GameCanvas.rectsOverlap(a,
                                   new short[]{
                                   (short)(b[0] - 8), (short)(b[1] - 8),
                                   (short)(b[0] + 8), (short)(b[1] + 8)});
  }

  /**
   * Facing above 3 is replaced by a random one of four. Clearing pos[3] restarts the tick count so
   * the new animation gets its full first frame.
   */
  void setState(int direction,int mode){

    if(direction>3)direction=world.random(4);
    pos[3]=0;
    state[8]=(byte)direction;
    state[9]=(byte)mode;

    // Without frames there is nothing to animate, so the creature stays at -1 and the frame box is
    // not loaded.
    if(frames==null){
      pos[5]=-1;
      return;
    }

    pos[9]=0;

    // Mode 6 reuses the idle animation (index = facing); other modes use facing+4*mode, e.g.
    // facing 2 in mode 1 gives animation 6.
    if(state[9]==6){
      pos[5]=state[8];
    }else{
      showIcon=false;
      pos[5]=(short)(state[8]+(4*state[9]));
    }

    loadFrameBox(pos[5],pos[9]);
    // Hurt and dying show the health bar for 10 ticks, or 20 when the last hit was critical.
    if(state[9]==2||state[9]==3)state[12]=(byte)(pos[8]==0?10:10*2);

    if(mode==2){
      hurtFrame=0;
    }else hurtFrame=-1;

  }

  void setAnimFrame(int frame){
    state[5]=(byte)frame;
  }

  /**
   * Sets both the current and home tile (byte casts keep coordinates in -128..127), places the
   * pixel position and stores the event id. A type index of -1 leaves frames and typeInfo as they
   * were.
   */
  final void init(int x,int y,int typeIndex,int id,int directionID){
    state[0]=state[2]=(byte)x;
    state[1]=state[3]=(byte)y;

	lastValid=false;

	overlay=null;

    world.tileToPixel(state[2],state[3],pos);

    state[7]=(byte)id;
    pos[5]=-1;

    state[11]=(byte)directionID;
    pos[6]=(short)typeIndex;

    if(typeIndex!=-1){
      typeInfo=GameCanvas.tagValues[typeIndex];
      frames=GameCanvas.animTables[typeIndex];
      // Delays the first AI decision by two performAction calls.
      state[10]=2;
      loadHitBox();
    }

    pos[2]=0;

  }

  final void setPosition(int x,int y,boolean unused){
    state[0]=state[2]=(byte)x;
    state[1]=state[3]=(byte)y;

    world.tileToPixel(state[2],state[3],pos);
  }

  /**
   * Negative records are ignored. The column count is taken from row 1 of the table; numeric
   * columns from 2 onward fill stats[i-2], and text columns are skipped.
   */
  final void loadStats(int record){
    if(record<0)return;
    state[18]=(byte)record;
    int[] a=(int[])Main.game.creatureTable.elementAt(1);
    stats=new int[18];
    for(int i=2;i<a.length-1;i++){
      if(GameCanvas.isTextField(Main.game.creatureTable,i))continue;
      stats[i-2]=GameCanvas.readField(Main.game.creatureTable,record,i,0,null,false);
    }

    String[] str={""};
    GameCanvas.readField(Main.game.creatureTable,record,1,0,str,false);
    // A column-1 string of three or more characters overrides stats[14..16] with its first three
    // digits, e.g. "253" gives 2, 5 and 5 (scaled to 50 below); parseInt throws on a non-digit.
    if(str[0].length()>2){
      for(int i=0;i<3;i++){
        stats[14+i]=Integer.parseInt(str[0].substring(i,i+1));
      }
    }

    stats[15]*=10;

    // Maximum health starts equal to the loaded health.
    stats[17]=stats[0];
  }

  /**
   * Sort key: pixel y for layers below 2, otherwise y*100+100-x on tiles, e.g. tile (3,5) gives
   * 597.
   */
  final int depth(int i){
    if(i<2)return pos[1];
    else return (state[1]*100+100)-state[0];
  }

  final boolean checkCollision(short[] rect){
    boolean valid;
    // A creature with frames but no animation is never visible.
    if(valid=(pos[5]>=0||frames==null)){
    if(frames==null){
		// Static creatures test their tile against the viewport tile range with a one-tile margin.
		valid=state[0]>=world.viewport[2]-1&&
					  state[0]<world.viewport[4]+1&&
					  state[1]>=world.viewport[3]-1&&
					  state[1]<world.viewport[5]+1;
    }else{
      // Animation 255 is drawn as icon sprite 16, so its bounds are used instead of a frame.
      if(pos[5]==255){
      short[] b={0,0,0,0};
        int x2 = pos[0] + world.viewport[6], y2 = pos[1] + world.viewport[7];
      world.canvas.getImageBounds(x2,y2,world.canvas.iconSprites,16,b,0);
		valid=GameCanvas.rectsOverlap(rect,b);
      }else{
      short[] b={0,0,0,0};
        int x2 = pos[0] + world.viewport[6], y2 = pos[1] + world.viewport[7];
      short[] frame=frames[pos[5]];
      // The frame is clamped because pos[9] may exceed a shorter animation after a switch.
      int id=Math.min(pos[9],frame.length-1);
      world.canvas.unionFrameBounds(x2,y2,frame[id],b,-1);
		valid=GameCanvas.rectsOverlap(rect,b);
      }
    }
    }
	if(lastValid!=valid){
		world.dirtyFlags|=4;
		lastValid=valid;
	}
	return valid;
  }

  void render(Graphics graphics,short[] adjustRect){

	if(pos[5]<0)return;

    int x1=pos[0]+world.viewport[6],y1=pos[1]+world.viewport[7];

    // The frame index is clamped the same way as in checkCollision.
    world.canvas.drawFrame(graphics,frames[pos[5]],x1,y1,Math.min(pos[9],frames[pos[5]].length-1),-1,adjustRect);

    if(hurtFrame!=-1&&state[9]==2){

      // The hurt effect flickers by picking one of two sprite sets at random each draw.
      int phase=world.random(2);
      world.canvas.drawSprite(graphics,phase==0?world.canvas.fxSprites:world.canvas.effectSprites,
        x1,y1,
        hurtFrame,-1);

    }

    graphics.setColor(0xff,0,0);

    short[] b={0,0,0,0};
    // Bar height comes from the first frame of animation 0, and the width from the hit box when
    // both x edges are nonzero.
    world.canvas.unionFrameBounds(0,0,frames[0][0],b,-1);

    if(hitX1!=0&&hitX2!=0){
    b[0]=hitX1;
    b[2]=hitX2;
    }

    // Only creatures with a level show the bar and damage number, and only while state[12] counts
    // down; each draw uses one tick.
    if(getLevel()!=0&&state[12]>0){
      state[12]--;
      // health bar above the creature
      try{
      // Fill width scales health to 20 px, e.g. 30 of 120 gives 5 px. Exceptions such as division
      // by a zero maximum are printed, and drawing continues.
      int nn=stats[0]*20/stats[17];
      int xx=x1-(20/2);
      int yy=y1-(-b[1]+2);
      graphics.setClip(0,0,GameCanvas.screenWidth,GameCanvas.screenHeight);
      graphics.setColor(0,0,0);
      graphics.fillRect(xx,yy,20,4);
      graphics.setColor(255,0,0);
      graphics.fillRect(xx,yy,nn,4);
      }catch(Exception ex){ex.printStackTrace();}

      // As state[12] falls the number's box moves up; style 38 marks a critical hit, 28 a normal
      // one.
      world.canvas.drawNumber(graphics,new short[]{(short)(x1-(b[2]-b[0])),(short)(y1+state[12]-(b[3]-b[1])-10-12),(short)(x1+(b[2]-b[0])),(short)(y1+state[12]-10-12)},
          pos[7],1,pos[8]==0?28:38);
    }

    if(showIcon){
      world.canvas.unionFrameBounds(0,0,frames[0][0],b,-1);
      world.canvas.drawSprite(graphics,world.canvas.iconSprites,x1,y1-(b[3]-b[1]),16,23);
    }

  }

  void renderOverlay(Graphics graphics,short[] adjustRect){
    // The overlay frame comes from state[17], which update advances, clamped to the overlay
    // length.
    if(overlay!=null)world.canvas.drawFrame(graphics,overlay,pos[0]+world.viewport[6],pos[1]+world.viewport[7],Math.min(state[17],overlay.length-1),-1,adjustRect);
  }

  /**
   * Hook called by update while the mode is below 2; empty here.
   */
  void onUpdate(int i,boolean render){

  }

  /**
   * Enters mode 3 and, if still drawn with a valid event id, hides the creature and runs the death
   * action (trigger 2).
   */
  void onDeath(){
    timer=0;
    overlay=null;
    state[9]=3;
    if(pos[5]>=0&&state[7]!=0&&state[7]<GameScreen.intTables.length){
      pos[5]=-1;
      PendingAction pendingAction=new PendingAction(state[7],2,world.eventValue(-1,state[7],0,false),this);
      world.runAction(pendingAction);
      // A script that has not reached its end is queued to continue on later ticks.
      if(GameScreen.intTables[state[7]]!=null&&pendingAction.progress!=GameScreen.intTables[state[7]].length){
        world.actionQueue.addElement(pendingAction);
        world.getValue(0,13,true);
      }
    }
    // Forces a full redraw, stops the health bar and hides the creature whether or not an action
    // ran.
    world.dirtyFlags=7;
    state[9]=3;
    state[12]=0;
    pos[5]=-1;
  }

  /**
   * Must read in the same order writeState writes: pos, state, stats, overlay, timer.
   */
  void readState(DataInputStream dis)throws IOException{
    pos=(short[])GameCanvas.readArray(dis,0,2);
    state=(short[])GameCanvas.readArray(dis,0,2);
    stats=(int[])GameCanvas.readArray(dis,0,1);
    overlay=(short[])GameCanvas.readArray(dis,0,2);
    timer=dis.readInt();
  }

  void writeState(DataOutputStream dos)throws IOException{
    GameCanvas.writeArray(dos,pos,2);
    GameCanvas.writeArray(dos,state,2);
    GameCanvas.writeArray(dos,stats,1);
    GameCanvas.writeArray(dos,overlay,2);
    dos.writeInt(timer);
  }

  /**
   * Fills b with 0..3 and moves the facings pointing at the target to the front: 1 for mostly
   * right, 3 left, 0 down, 2 up. b must have four slots.
   */
  final void shuffleDirs(byte[] b,int targetX,int targetY){
    for(byte i=0;i<b.length;i++)b[i]=i;
    int counter=0;
    // Example: target 5 right and 5 down. This block makes b=[1,0,2,3] and the down block gives
    // [0,1,2,3] with counter 2. The loops below may then swap the first two and swap the last two.
    if(targetX-pos[0]>0&&targetX-pos[0]>=Math.abs(targetY-pos[1])){
      byte mark=b[0];
      b[0]=b[1];
      b[1]=mark;
      counter++;
    }
    if(targetX-pos[0]<0&&targetX-pos[0]<=-Math.abs(targetY-pos[1])){
      byte mark=b[counter];
      b[counter]=b[3];
      b[3]=mark;
      counter++;
    }
    if(targetY-pos[1]>0&&targetY-pos[1]>=Math.abs(targetX-pos[0])){
      byte mark=b[counter];
      b[counter]=b[0];
      b[0]=mark;
      counter++;
    }
    if(targetY-pos[1]<0&&targetY-pos[1]<=-Math.abs(targetX-pos[0])){
      byte mark=b[counter];
      b[counter]=b[2];
      b[2]=mark;
      counter++;
    }
    // Randomly reverses the preferred front part so ties are not always broken the same way.
    for(int i=0;i<counter/2;i++){
      if(world.random(2)>0){
        byte mark=b[i];
        b[i]=b[(counter-1)-i];
        b[(counter-1)-i]=mark;
      }
    }
    for(int i=0;i<(4-counter)/2;i++){
      if(world.random(2)>0){
        byte mark=b[i+counter];
        b[i+counter]=b[3-i];
        b[3-i]=mark;
      }
    }
  }

  void takeDamage(int damage,Creature attacker){
    // Every hit removes at least 1 point and never more than the remaining health, so health stops
    // at 0.
    if(damage<=0)damage=1;
    if(damage>stats[0])damage=stats[0];
    stats[0]-=damage;
    if(stats[0]<=0){
      setState(state[8],3);
      // Gold is stats[12] raised by the bonus percent, e.g. bonus 20 and base 50 give
      // 120*50/100=60. The message shows stats[13], the amount added to resource 10.
      int gold=(100+PlayerSkills.bonuses[2])*stats[12]/100;
      world.player.addResource(stats[13],10);
      world.player.addResource(gold,4);
      world.showMessage("\u91d1\u94b1"+"+"+stats[13]);
      if(state[9]==3){
        PlayerSkills.countKill(state[18]);
        dropLoot();
      }
    }else{
      // The target turns opposite the attacker's facing, i.e. towards it, before entering the hurt
      // mode.
      state[8]=(byte)((attacker.state[8]+2)%4);
      setState(state[8],2);
    }
  }

  /**
   * Level 0 only returns to idle. Others wait out state[10], then choose moves; if every step is
   * blocked, nothing changes.
   */
  public final void performAction(int level){

    if(frames==null)return;

    switch(level){

      case 0:setState(state[8],0);return;
      default:
        if(state[10]>0){state[10]--;return;}
        byte[] dirs={0,1,2,3};
        boolean wantsMove=true;

        // When the player is within stats[4] tiles on both axes, directions towards the player are
        // tried first.
        if(Math.abs(state[0]-world.player.state[0])<=stats[4]&&
          Math.abs(state[1]-world.player.state[1])<=stats[4]){
          shuffleDirs(dirs,world.player.pos[0],world.player.pos[1]);
        }else if(world.random(100)<50){
          int random=world.random(dirs.length);
          byte mark=dirs[random];
          dirs[random]=dirs[0];
          dirs[0]=mark;
        }else wantsMove=false;

        if(wantsMove){
        int speed=getSpeed();
        for(int i=0;i<dirs.length;i++){
          short[] b=world.stepPosition(pos[0],pos[1],speed,dirs[i]);
          short posX=b[0];
          short posY=b[1];
          Creature ch=world.findCreatureAt(posX,posY,8,8,this,true);
          // The player and undrawn creatures do not block a step; the first open direction starts
          // mode 1.
          if(ch==null||(ch==world.player)||ch.pos[5]<0){

            setState(dirs[i],1);

            return;

          }
        }
        }else{
                setState(state[8],0);
                state[10]=4;
        }

      return;
    }

  }

  private void dropLoot(){
    // Creatures without a level drop nothing, and at most one item drops per kill.
    if(getLevel()==0)return;
    for(int i=0;i<5;i++){
      if(stats[7+i]<=0)continue;
      if(world.random(100)<dropChances[i]){
        String[] desc={""};
        world.player.getItemInfo(stats[7+i],0,desc);
        Effect effect=new Effect(world,0,0,stats[7+i]);
        effect.setPosition(state[0],state[1],true);
        world.effects.addElement(effect);
        return;
      }
    }
  }

  /**
   * Bits 4-9 of typeInfo, 0..63; e.g. 0x1B3 gives 27. The low four bits are the frame delay that
   * update uses.
   */
  final int getLevel(){
    return (typeInfo>>4)&0x3f;
  }

  /**
   * Creatures without stats move 4 per step.
   */
  int getSpeed(){
    if(stats==null)return 4;
    return stats[6];
  }

  /**
   * Only leveled or static creatures that are not dying and have an event id qualify; the check is
   * made for trigger 4.
   */
  final boolean canRunTrigger(int trigger){
    if(!(getLevel()>0||frames==null))return false;
    if(state[9]==3)return false;
    if(state[7]>0)return GameScreen.canRunAction(GameScreen.intTables[state[7]],4,world.eventValue(-1,state[7],0,false));
    return false;
  }

  final boolean runTrigger(int trigger){

    if(trigger<0)return false;
    if(!(getLevel()>0||frames==null))return false;
    // A dying creature can still run trigger 8, its timer trigger.
    if(state[9]==3&&trigger!=8)return false;
    if(state[7]<=0)return false;

    boolean result=false;

    PendingAction pendingAction=new PendingAction(state[7],trigger,world.eventValue(-1,state[7],0,false),this,false);
    result=world.runAction(pendingAction);

    if(GameScreen.intTables[state[7]]!=null&&pendingAction.progress!=GameScreen.intTables[state[7]].length){
    world.actionQueue.addElement(pendingAction);
    world.getValue(0,13,true);
    }

    return result;

  }

  /**
   * Returns true only when the player is stopped against a static or triggering creature, or when
   * a trigger 8 action succeeds.
   */
  boolean update(int i){

    int level=getLevel();

    // When health falls to the state[16] percent, e.g. 25 of 100 against 30, the trigger 13 action
    // is queued and the rest of the tick is skipped.
    if(state[16]>0&&state[16]>=stats[0]*100/stats[17]){
                PendingAction pendingAction=new PendingAction(state[7],13,world.eventValue(-1,state[7],0,false),this,false);
                world.actionQueue.addElement(pendingAction);
                world.getValue(0,13,true);
          return false;
    }

    boolean render=false;

    boolean frameEnded=false;
    if(pos[5]>=0&&frames!=null){

      // Frames advance every typeInfo-low-nibble times frameMul ticks; values below 2 advance
      // every tick. Wrapping to frame 0 marks the loop as ended.
      int a=(typeInfo&0xf)*frameMul;
      if(a<2||pos[3]%a==0){
        pos[3]=0;
        int l=frames[pos[5]].length;
        if(pos[9]+1<l){
          pos[9]++;
        }else{pos[9]=0;frameEnded=true;}
        loadFrameBox(pos[5],pos[9]);
        world.dirtyFlags|=5;
        render=true;
      }

      if(frameEnded==false&&state[9]==2){
      // The hurt sprite index mixes the current frame with a global frame counter so the effect
      // cycles.
      hurtFrame=(byte)((pos[9]*frameMul)+((GameScreen.frameCounters[0]/frameMul)%(typeInfo&0xf)));
      }

      // The overlay animates on the same scheme, with timer's low nibble and pos[4].
      int b=(timer&0xf)*animMul;
      if(overlay!=null&&(b<2||pos[4]%b==0)){
        pos[4]=0;
        int l=overlay.length;
        if(state[17]+1<l){
          state[17]++;
        }else state[17]=0;
        world.dirtyFlags|=5;
      }

    }

    switch(state[9]){

      case 1:
      if(frames!=null){
           int dir=pickDirection(world.player);

          short savedAnim=pos[5];
          short savedFrame=pos[9];
          short savedDir=state[8];

          // try the attack animation towards the player
          state[8]=(byte)dir;
          pos[5]=(byte)(4*4+state[8]);
          pos[9]=0;
          boolean inReach=false;
          // When the player's state[13] is positive, no reach test is made.
          if(world.player.state[13]<=0){
          for(int f=0;f<frames[pos[5]].length;f++){

            loadFrameBox(pos[5],f);

            if(inReach=isTargetInRange(world.player))break;
          }
          pos[5]=savedAnim;
          pos[9]=savedFrame;
          state[8]=savedDir;
          loadFrameBox(pos[5],pos[9]);

          inReach=canMove&&inReach;
          }else{
            pos[5]=savedAnim;
            pos[9]=savedFrame;
            state[8]=savedDir;
            inReach=false;
          }

          if(inReach){

            int dir1=pickDirection(world.player);
            int chance=world.random(100);
            int skill=0;
            int lvl=0;
            // Only levels 11, 13, 16 and 17 can summon; the others force chance to 100, which no
            // band passes.
            switch(getLevel()){
              case 11:skill=3;lvl=4;break;
              case 13:skill=0;lvl=3;break;
              case 16:skill=4;lvl=1;break;
              case 17:skill=7;lvl=5;break;
              default:chance=100;
            }
            // Summon odds depend on the health band: below 20% of max 40, between 20% and 80% 15,
            // above 80% 10. Health exactly on 20% or 80% falls to the plain attack.
            if((stats[0]<(stats[17]*20/100)&&chance<40)||
                (stats[0]>(stats[17]*20/100)&&
                 stats[0]<(stats[17]*80/100)&&chance<15)||
                (stats[0]>(stats[17]*80/100)&&chance<10)
            ){
            setState(dir1,5);
            Summon summon=(Summon)spawnMinion(lvl,skill,lvl==1?dir1:0,false);
            summon.power=stats[1];
            break;
            }
            setState(dir1,4);
            break;
          }else{

                          int speed=getSpeed();
                          short[] next=world.stepPosition(pos[0],pos[1],speed,state[8]);
                          short posX=next[0];
                          short posY=next[1];
                          Creature ch=world.findCreatureAt(posX,posY,8,8,this,true);
                          // Blocked ahead: the player stops at static creatures, or queues a
                          // blocker's trigger 4 action, while other creatures turn towards the
                          // player in attack mode. Static blockers are then ignored so others move
                          // through them.
                          if(!(ch==null||ch==this)){

                              if(level==0){
                                if(ch.frames==null){return true;}
                                if(ch.canRunTrigger(4)){
                                  PendingAction pendingAction=new PendingAction(ch.state[7],4,world.eventValue(-1,ch.state[7],0,false),ch);
                                  world.actionQueue.addElement(pendingAction);
                                  world.getValue(0,13,true);
                                  return true;
                                }
                              }else{
                                byte[] dirs = {
                                    0, 0, 0, 0};
                                shuffleDirs(dirs, world.player.pos[0], world.player.pos[1]);
                                setState(dirs[0], 4);
                              }
                              if(ch.frames==null){ch=null;}

                            }

            if(ch==null){
            pos[0]=posX;
            pos[1]=posY;

            short[] cell=world.convertPosition(pos[0],pos[1],null,true);
                      state[0]=(byte)cell[0];
                      state[1]=(byte)cell[1];
                      // The view follows only the player.
                      if(level==0){
                        world.scrollTo(pos[0],pos[1],false,false);
                      }
                      world.dirtyFlags|=6;
            }

          }

      }
      // Each completed walk loop gives leveled creatures a new decision.
      if(frameEnded&&level!=0){
        performAction(level);
      }

      break;

      case 2:

        if(frameEnded){
          performAction(level);
        }

      break;

      case 3:

      if(frameEnded){
        onDeath();
      }

      break;

      case 5:

        if(frameEnded){
          performAction(level);
        }

      break;

      case 0:

        // state[4] is a cooldown; while it lasts, an ended idle loop switches to mode 6 instead of
        // deciding.
        if(state[4]>0)state[4]--;

        if(frameEnded){

                    if(state[4]>0){
                    setState(state[8],6);
                    }else if(level>0){
                      performAction(level);
                    }

        }

      break;

      case 6:

        if(state[4]>0)state[4]--;
        else setState(state[8],0);

      break;

      case 4:

      // Damage is tested on every tick of the attack animation; when it ends, the cooldown is set
      // from stats[5] in mode 6.
      attack(this==world.player,stats[1],-1);

      if(frameEnded){

        setState(state[8],6);
        state[4]=(byte)stats[5];

      }

      break;

    }

    if(state[9]<2){
    onUpdate(i,render);
    }

    pos[3]++;
    pos[4]++;

    // Undrawn creatures count pos[2] down to trigger 8. Others use the eventTimers row that
    // getValue(2,0,false) selects, indexed by their event id.
    if(pos[5]<0&&frames!=null){
          if(pos[2]>0){
            pos[2]--;
            if(pos[2]<=0){
              if(runTrigger(8))return true;
            }
          }
    }else if(state[7]!=0&&GameScreen.eventTimers[world.getValue(2,0,false)][state[7]]>0){
      GameScreen.eventTimers[world.getValue(2,0,false)][state[7]]--;
      if(GameScreen.eventTimers[world.getValue(2,0,false)][state[7]]<=0){
        if(runTrigger(8))return true;
      }
    }

    return false;
  }

  /**
   * Returns facing 2 when the player is above, else 0; a larger horizontal gap gives 1 or 3. E.g.
   * dx 10 and dy -4 give 1, and ties stay vertical.
   */
  private int pickDirection(Creature player){
    if(player==null)return state[8];
    int bdir=0;
      short px=player.pos[0];
      short py=player.pos[1];
      if(py<pos[1])bdir=2;else bdir=0;
      if(Math.abs(px-pos[0])>Math.abs(py-pos[1])){
        if(px>pos[0])bdir=1;else bdir=3;
      }
    return bdir;
  }

  /**
   * Defense subtracts def*(1+def/500), so integer division steps the multiplier at 500: def 100
   * takes 100 off, def 600 takes 1200.
   */
  private int calcDamage(boolean byPlayer,int damage,Creature target,int skill){

    if(byPlayer){

      switch(skill){
        case -1:
        if(world.player.getPowerState()!=0){
          // A nonzero player power state raises a plain hit by half before defense.
          damage+=damage*50/100;
          damage=damage-target.stats[3]*(1+target.stats[3]/500)+
        world.randomOffset(5);
        }else{
          damage=damage-target.stats[3]*(1+target.stats[3]/500)+
        world.randomOffset(5);
        }

        // A plain player hit below 1 is replaced by world.random(11); the skill branches have no
        // such floor.
        if(damage<1){
          damage=world.random(11);
        }
        break;
        case 0:
          damage=damage+damage*PlayerSkills.skillStats[0][2]*20/100-target.stats[3]*(1+target.stats[3]/500)+
        world.randomOffset(5);
        break;
        case 3:
          damage=damage+PlayerSkills.skillStats[3][2]*20+80-target.stats[3]*(1+target.stats[3]/500)+
        world.randomOffset(5);
        break;
        case 4:
          damage=damage+damage*PlayerSkills.skillStats[4][2]*10/100+100-target.stats[3]*(1+target.stats[3]/500)+
        world.randomOffset(5);
        break;
        case 6:
          damage=0;
          break;
        case 7:
          damage=damage+PlayerSkills.skillStats[7][2]*50/100-target.stats[3]*(1+target.stats[3]/500)+
        world.randomOffset(5);
        break;
        case 8:
          damage=damage+damage*50/100-target.stats[3]*(1+target.stats[3]/500)+
        700+PlayerSkills.skillStats[8][2]*100;
        break;
      default:
        damage=60;
      break;
      }

      // Crit chance is the player's stat 13 in percent. It adds bonus 4 in percent, or half, and
      // records the damage and crit flag on the target for render.
      int ar=world.random(100);
      if(ar<world.player.getStat(13)){
        target.pos[8]=1;
        world.criticalHit=true;
        world.criticalTimer=0;
        if(!world.flashing){world.flashing=true;}
        if(PlayerSkills.bonuses[4]>0){
        damage=damage*(100+PlayerSkills.bonuses[4])/100;
        }else damage+=damage/2;
      }else target.pos[8]=0;
      target.pos[7]=(short)damage;
    }else{

      // Enemy skills outside -1, 0, 3, 4 and 7 deal nothing, and the player's power state halves
      // what is left.
      switch(skill){
        case -1:
        damage=damage-world.player.getStat(3)*(1+world.player.getStat(3)/500)+world.randomOffset(5);
          break;

        case 0:
          damage=damage+world.random(20)-world.player.getStat(3)*(1+world.player.getStat(3)/500)+world.randomOffset(5);
          break;
        case 3:
          damage=damage+world.random(20)-world.player.getStat(3)*(1+world.player.getStat(3)/500)+world.randomOffset(5);
          break;
        case 4:
          damage=damage+world.random(20)-world.player.getStat(3)*(1+world.player.getStat(3)/500)+world.randomOffset(5);
          break;
        case 7:
          damage=damage+world.random(20)-world.player.getStat(3)*(1+world.player.getStat(3)/500)+world.randomOffset(5);
          break;

        default:
          damage=0;
          break;
      }
      if(world.player.getPowerState()!=0)damage/=2;
    }
    return damage;
  }

  final void attack(boolean byPlayer,int power,int skill){
    if(byPlayer){
    // Hits every visible creature whose hit box meets this frame's attack box, skipping the player
    // and itself.
    for(int i=0;i<world.visibleCreatures.size();i++){
        Creature ch=(Creature)world.visibleCreatures.elementAt(i);
        if(ch==world.player||ch==this)continue;
        if(!isTargetInRange(ch))continue;
      {

        if(power==-1){
          power=world.player.getStat(2);
        }

      // the computed damage becomes the base for the next target
      power=calcDamage(byPlayer,power,ch,skill);

      // Skill 6 stuns instead of hurting: the icon shows and mode 6 holds for 30 ticks per skill
      // level.
      if(skill==6){
        ch.showIcon=true;
		ch.setState(ch.state[8],6);
        ch.state[4]=(short)(30*PlayerSkills.skillStats[6][2]);
      }else{
        ch.takeDamage(power,world.player);
      // After takeDamage the target faces the attacker, so the push opposite its facing goes along
      // the attacker's facing: 30 for skills, 12 for plain hits.
      if(skill!=-1)ch.tryMove((ch.state[8]+2)%4,30);else ch.tryMove((ch.state[8]+2)%4,12);

      }

      }

     }

    }else{
                // Enemies hurt the player only when damage is enabled or timer 17 has passed 3000.
                if((world.damageEnabled||
		MultiTimer.get(17)>3000L)&&isTargetInRange(world.player)){
						int damage=0;
						damage=calcDamage(byPlayer,power,world.player,skill);
						world.player.takeDamage(damage,this);
      if(skill!=-1)((Creature)world.player).tryMove((world.player.state[8]+2)%4,30);else ((Creature)world.player).tryMove((world.player.state[8]+2)%4,1);
					}
    }
  }

  /**
   * Steps one unit at a time and measures how far the stepped point got; only one axis changes, so
   * |dx+dy| is that distance.
   */
  private void tryMove(int direction,int distance){
      short[] to={pos[0],pos[1]};
      for(int i=0;i<distance;i++)to=world.stepPosition(to[0],to[1],1,direction);
      distance=Math.abs(to[0]-pos[0]+to[1]-pos[1]);
      int newX=pos[0]+(GameScreen.directionSteps[direction][0]*distance);
      int newY=pos[1]+(GameScreen.directionSteps[direction][1]*distance);
      Creature ch=world.findCreatureAt(newX,newY,8,8,this,true);
      // Static creatures never stop the push.
      if(ch!=null&&ch!=this){
        if(ch.frames==null){
          ch=null;
        }
      }

      if(ch==null){
        pos[0]+=GameScreen.directionSteps[direction][0]*distance;
        pos[1]+=GameScreen.directionSteps[direction][1]*distance;
        short[] cell=world.convertPosition(pos[0],pos[1],null,true);
        state[0]=(byte)cell[0];
        state[1]=(byte)cell[1];

                  if (getLevel()==0) {
                    world.scrollTo(pos[0], pos[1], false, false);
                  }

        world.dirtyFlags|=2;
      }

  }

  /**
   * A target must be drawn, not icon-only, below level 40, not hurt, movable and not a Summon. It
   * must also be alive, which for the player means mode other than 16. Its hit box must then meet
   * this creature's attack box in screen space.
   */
  private boolean isTargetInRange(Creature ch){
    int viewportX = pos[0] + world.viewport[6], viewportY = pos[1] + world.viewport[7];
    return ch!=this&&ch.frames!=null&&ch.pos[5]!=-1&&ch.pos[5]!=255&&
    ch.getLevel()<40&&
        (ch==world.player?
                        (ch.state[9]!=16) : (ch.state[9]!=3))&&
        ch.state[9]!=2&&ch.canMove&&!(ch instanceof Summon)&&
    GameCanvas.rectsOverlap(new short[]{(short)(boxX1+viewportX),(short)(boxY1+viewportY),(short)(boxX2+viewportX),(short)(boxY2+viewportY)},
                            new short[]{(short)(ch.hitX1+ch.pos[0]+world.viewport[6]),(short)(ch.hitY1+ch.pos[1]+world.viewport[7]),(short)(ch.hitX2+ch.pos[0]+world.viewport[6]),(short)(ch.hitY2+ch.pos[1]+world.viewport[7])});
  }

  final void followPath(PendingAction action){

      byte[] dir={0,0,0,0};

      // With the path used up, the frame resets and the creature leaves the action's movers.
      if(pathIndex==path.size()){
        pos[9]=0;
        action.movers.removeElement(this);
                return;
      }

      byte[] point=(byte[])path.elementAt(pathIndex);
      short rx=(short)(point[0]<<4),ry=(short)(point[1]<<4);

      short[] b=new short[]{
                    rx,ry};
      world.tileToPixel(point[0],point[1],b);
      rx=b[0];
      ry=b[1];

      // The offset to the waypoint is scaled tenfold before converting to tiles, so that even a
      // few pixels give a nonzero tile direction, e.g. 3 px becomes 30.
      int targetX = ((rx - pos[0]) * 10 + pos[0]);
      int targetY = ((ry - pos[1]) * 10 + pos[1]);
      short[] b3 = world.convertPosition(targetX, targetY, null, true);
      targetX = b3[0];
      targetY = b3[1];
      int dirX = targetX - state[0],
          dirY = targetY - state[1];

      // dir lists facings with the dominant axis first; only dir[0] drives movement.
      if(Math.abs(dirY)>Math.abs(dirX)){
        if(dirY>0){
        dir[0]=0;
        dir[3]=2;
        }else{
        dir[0]=2;
        dir[3]=0;
        }
        if(dirX>0){
        dir[1]=1;
        dir[2]=3;
        }else{
        dir[1]=3;
        dir[2]=1;
        }
      }else{
        if(dirX>0){
        dir[0]=1;
        dir[3]=3;
        }else{
        dir[0]=3;
        dir[3]=1;
        }
        if(dirY>0){
        dir[1]=0;
        dir[2]=2;
        }else{
        dir[1]=2;
        dir[2]=0;
        }
      }

          int speed=6;

          // The walk animation restarts only at the start of a segment whose facing differs from
          // the last one.
          if(stepCount==0&&lastDirection!=dir[0]){
            setState(dir[0],1);
          }

          {

          stepCount++;
          int b2=(typeInfo&0xf)*frameMul;
          if(b2<2||pos[3]%b2==0){
            pos[9]++;
            pos[9]%=frames[pos[5]].length;
          }
          pos[3]++;

          // Moves 6 px a tick towards the waypoint on dir[0]'s axis and clamps so it never
          // overshoots.
          switch (dir[0]) {

            case 1:
              if (pos[0] < rx) {
                pos[0] += speed;
                if (pos[0] > rx)pos[0] = rx;
              }
              break;
            case 2:
              if (pos[1] > ry) {
                pos[1] -= speed;
                if (pos[1] < ry)pos[1] = ry;
              }
              break;
            case 3:
              if (pos[0] > rx) {
                pos[0] -= speed;
                if (pos[0] < rx)pos[0] = rx;
              }
              break;
            case 0:
              if (pos[1] < ry) {
                pos[1] += speed;
                if (pos[1] > ry)pos[1] = ry;
              }
              break;
          }

          short[] cell=world.convertPosition(pos[0],pos[1],null,true);
          state[0]=(byte)cell[0];
          state[1]=(byte)cell[1];

          world.scrollTo(pos[0],pos[1],false,true);

          // The visible list is rebuilt from the player, NPCs and minions after each step, since
          // the view may have scrolled.
          world.visibleCreatures.removeAllElements();

          world.addVisible(world.player);

          for(int i=0;i<GameScreen.npcs.size();i++)world.addVisible((Creature)GameScreen.npcs.elementAt(i));

          for(int i=0;i<GameScreen.minions.size();i++)world.addVisible((Creature)GameScreen.minions.elementAt(i));

          world.dirtyFlags=3;

        }

      // A segment ends on reaching the waypoint or after 5 ticks, even if the waypoint was not
      // reached.
      if(stepCount>=5||
         (pos[0]==rx&&
        pos[1]==ry)){
          lastDirection=state[8];
          stepCount=0;
          pathIndex++;
          if(pathIndex==path.size()){
            pos[9]=0;
            action.movers.removeElement(this);
                return;
          }
      }

  }

  /**
   * Reads the hit box from the first frame of animation 0; the hit box stays zero when that frame
   * has no flag or box.
   */
  final void loadHitBox(){

    hitY1 = hitX1 = hitX2 = hitY2 = (short)0;

    int flag;
    if((flag=GameCanvas.getFrameFlag(frames[0][0]))!=-1){
      frameMul = (byte)((flag >> 26) & 0xf);
      // The box index is the low 13 bits unless the low eight are all ones, in which case it stays
      // -1.
      short value2 = (byte)(flag & 0x1fff);
      if (value2 != -1)value2 = (short)(flag & 0x1fff);
      int value=GameCanvas.getBox(value2);
      if(value!=0){
      // four bytes biased by 128: x1, y1, x2, y2
      hitX1 = (byte)(((byte)(value >>> 24)) - 128);
      // E.g. a byte of 0x78 (120) gives -8 and 0x88 gives 8, so each edge spans -128..127.
      hitY1 = (byte)(((byte)(value >> 16)) - 128);
      hitX2 = (byte)(((byte)(value >> 8)) - 128);
      hitY2 = (byte)(((byte)(value)) - 128);
      }
    }

      }

  /**
   * Loads the attack box and frameMul for one frame; returns false when the animation is -1 or the
   * frame has no flag, leaving a zero box.
   */
  final boolean loadFrameBox(int animation,int page){

    boxY1 = boxX1 = boxX2 = boxY2 = (short)0;

    if(animation==-1)return false;

    frameMul=1;
    int flag;
    if((flag=GameCanvas.getFrameFlag(frames[animation][page]))!=-1){
    frameMul=(byte)((flag >> 26) & 0xf);
      // The box index uses bits 13-25, with the same -1 rule tested on nine bits.
      short value2 = (byte)(flag >> 13 & 0x1ff);
      if (value2 != -1)value2 = (short)(flag >> 13 & 0x1fff);
    int value=GameCanvas.getBox(value2);
    if(value!=0){
    boxX1 = (byte)(((byte)(value >>> 24)) - 128);
    boxY1 = (byte)(((byte)(value >> 16)) - 128);
    boxX2 = (byte)(((byte)(value >> 8)) - 128);
    boxY2 = (byte)(((byte)(value)) - 128);

    // An edge at the extreme -128 or 127 is pushed out by the box's span, e.g. x1 -128 with x2
    // -100 becomes -156.
    if (boxX1 == -128)
      boxX1 -= boxX2 - boxX1;
    if (boxY1 == -128)
      boxY1 -= boxY2 - boxY1;
    if (boxX2 == 127)
      boxX2 += boxX2 - boxX1;
    if (boxY2 == 127)
      boxY2 += boxY2 - boxY1;

    }
    return true;
    }
    return false;
  }

  /**
   * Restores full health, returns to the home tile and goes idle.
   */
  public final void reset(){
    stats[0] = stats[17];
		setPosition(state[2],state[3],true);
		setState(state[8],0);
  }

  final Creature spawnMinion(int id,int skill,int dir,boolean byPlayer){
    int groupID=id;
    // Finds the first group-1 type whose level equals id; if none matches, id is used as the type
    // index itself.
    for(int i=0;i<GameScreen.typeGroups[1].length;i++){
      if(((GameCanvas.tagValues[GameScreen.typeGroups[1][i]]>>4)&0x3f)==groupID){
        groupID=GameScreen.typeGroups[1][i];
        break;
      }
    }
    Summon summon=new Summon(world,0,0,byPlayer);
    summon.setSkill(skill);
    summon.init(state[0],state[1],groupID,0,2);
    summon.setState(dir,0);
    GameScreen.minions.addElement(summon);
    world.addVisible(summon);
    return summon;
  }

  /**
   * Values 2-6 share one overlay; -1 and 7 remove it, and any other value leaves the overlay
   * unchanged.
   */
  public final void setImageType(int type){
    imageType=(byte)type;
    switch (imageType) {

      case -1:
        overlay=null;
        break;

      case 0:
        overlay=(short[])world.canvas.extraSprites.elementAt(1);
        break;

      case 1:
        overlay=(short[])world.canvas.bannerSprites.elementAt(1);
        break;

      case 2:case 3:case 4:case 5:case 6:
        overlay=(short[])world.canvas.stageSprites.elementAt(1);
        break;

      case 7:
        overlay=null;
        break;
    }
  }

}
