package app.editor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import util.JsonFields;

public abstract class ImageOps {

    public static int toSliderPosition(double value,boolean blur){
        double min=blur?0.01d:0.008d,max=blur?0.20d:0.08d;
        // Clamps into [min,max] and maps that range linearly onto 0..1000. For example, blur at
        // 0.105 gives (0.105-0.01)*1000/0.19 = 500.
        return (int)Math.round((Math.max(min,Math.min(max,value))-min)*1000d/(max-min));
    }

    public static Bitmap blurBitmap(Bitmap source,double radius,AtomicBoolean cancelled) throws IOException{
        // The scale is capped at 1, so large images are shrunk until their longest side is 1024
        // and small ones are never enlarged. For example, 4000x3000 gives 0.256 and a 1024x768
        // working copy.
        double scale=Math.min(1,1024d/Math.max(1,Math.max(source.getWidth(),source.getHeight())));
        Bitmap working=Bitmap.createScaledBitmap(source,Math.max(1,(int)Math.round(source.getWidth()*scale)),Math.max(1,(int)Math.round(source.getHeight()*scale)),true);
        // createScaledBitmap can return the source itself, so copy it before writing pixels. This
        // keeps the caller's bitmap unchanged and ensures a mutable ARGB_8888 buffer.
        if(working==source||!working.isMutable()||working.getConfig()!=Bitmap.Config.ARGB_8888){
            Bitmap copy=working.copy(Bitmap.Config.ARGB_8888,true);
            // Recycle only an intermediate scaled bitmap, never the caller's source or the copy
            // that is kept.
            if(working!=source&&working!=copy)working.recycle();
            working=copy;
        }
        if(working==null)throw new IOException("Unable to create blurred background");
        // The radius is scaled with the image and kept within 1..48. For example, radius 20 at
        // scale 0.256 gives r=5.
        int r=Math.max(1,Math.min(48,(int)Math.round(Math.max(1,radius)*scale)));
        // multiplyExact throws ArithmeticException if the pixel count overflows an int, instead of
        // allocating wrong-sized arrays.
        int w=working.getWidth(),h=working.getHeight(),area=Math.multiplyExact(w,h);
        int[]pixels=new int[area],temp=new int[area];
        working.getPixels(pixels,0,w,0,0,w,h);
        for(int iteration=0;iteration<3;iteration++){
            // Cancellation is only checked before each of the three passes, so a pass already
            // running always finishes first.
            throwIfCancelledSignal(cancelled);
            // Three box-blur passes approximate a Gaussian blur.
            int size=r*2+1;
            for(int y=0;y<h;y++){
                long a=0,red=0,green=0,blue=0;
                for(int dx=-r;dx<=r;dx++){
                    int color=pixels[y*w+clampIndex(dx,w)];
                    a+=color>>>24;red+=(color>>>16)&255;green+=(color>>>8)&255;blue+=color&255;
                }
                // Running sums slide the window: each step adds the pixel entering at x+r+1 and
                // drops the one leaving at x-r. The cost per pixel does not depend on r. Integer
                // division truncates toward zero.
                for(int x=0;x<w;x++){
                    temp[y*w+x]=(int)(a/size)<<24|(int)(red/size)<<16|(int)(green/size)<<8|(int)(blue/size);
                    int out=pixels[y*w+clampIndex(x-r,w)],in=pixels[y*w+clampIndex(x+r+1,w)];
                    a+=(in>>>24)-(out>>>24);red+=((in>>>16)&255)-((out>>>16)&255);green+=((in>>>8)&255)-((out>>>8)&255);blue+=(in&255)-(out&255);
                }
            }
            // The vertical pass reads the horizontal result from temp and writes back into pixels,
            // so pixels holds the full pass for the next iteration.
            for(int x=0;x<w;x++){
                long a=0,red=0,green=0,blue=0;
                for(int dy=-r;dy<=r;dy++){
                    int color=temp[clampIndex(dy,h)*w+x];
                    a+=color>>>24;red+=(color>>>16)&255;green+=(color>>>8)&255;blue+=color&255;
                }
                for(int y=0;y<h;y++){
                    pixels[y*w+x]=(int)(a/size)<<24|(int)(red/size)<<16|(int)(green/size)<<8|(int)(blue/size);
                    int out=temp[clampIndex(y-r,h)*w+x],in=temp[clampIndex(y+r+1,h)*w+x];
                    a+=(in>>>24)-(out>>>24);red+=((in>>>16)&255)-((out>>>16)&255);green+=((in>>>8)&255)-((out>>>8)&255);blue+=(in&255)-(out&255);
                }
            }
        }
        working.setPixels(pixels,0,w,0,0,w,h);
        return working;
    }

    public static double[] translationMatrix(double dx,double dy){return new double[]{1,0,dx,0,1,dy,0,0,1};}

    // The structured recipe background takes precedence over the flat backgroundKind field.
    public static boolean isTransparentBackground(Json.JsonObject root){
        // Keys are checked in this order. A key that is present but has neither a recipe
        // background nor a backgroundKind does not decide the result; the next key is tried.
        for(String key:new String[]{"DESIGN","COLLAGE","CUTOUT"}){
            if(!root.fields.containsKey(key))continue;
            Json.JsonObject state=root.getObject(key).getObject("state");
            if(state.fields.containsKey("recipe")&&state.getObject("recipe").fields.containsKey("background"))
                return "transparent".equals(state.getObject("recipe").getObject("background").get("kind").asString());
            if(state.fields.containsKey("backgroundKind"))return JsonFields.hasValue(state,"backgroundKind","transparent");
        }
        return false;
    }

    public static void drawBackground(Bitmap bitmap,Bitmap cutout,BackgroundConfig config){
        Canvas canvas=new Canvas(bitmap);int width=bitmap.getWidth(),height=bitmap.getHeight();
        Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG|Paint.DITHER_FLAG);
        String kind=config.backgroundKind;
        if("solid".equals(kind))canvas.drawColor(Color.argb(toByteChannel(config.alpha),toByteChannel(config.red),toByteChannel(config.green),toByteChannel(config.blue)));
        else if("gradient".equals(kind)){
            double angle=Math.toRadians(config.gradientAngle);
            // The gradient runs through the centre and spans 0.72 of the longest side on each side
            // of it.
            float dx=(float)Math.cos(angle)*Math.max(width,height)*.72f,dy=(float)Math.sin(angle)*Math.max(width,height)*.72f;
            paint.setShader(new LinearGradient(width*.5f-dx,height*.5f-dy,width*.5f+dx,height*.5f+dy,Color.argb(toByteChannel(config.alpha),toByteChannel(config.red),toByteChannel(config.green),toByteChannel(config.blue)),Color.argb(toByteChannel(config.gradientAlpha),toByteChannel(config.gradientRed),toByteChannel(config.gradientGreen),toByteChannel(config.gradientBlue)),Shader.TileMode.CLAMP));
            canvas.drawRect(0,0,width,height,paint);paint.setShader(null);
        }else if("texture".equals(kind)){
            canvas.drawColor(Color.argb(toByteChannel(config.alpha),toByteChannel(config.red),toByteChannel(config.green),toByteChannel(config.blue)));
            // The pattern step is at least 3px. For example, a short side of 1080 gives 6.
            float step=Math.max(3,Math.min(width,height)/180f);String texture=config.textureIdentifier;
            if("dots".equals(texture)){paint.setColor(Color.argb(20,0,0,0));for(float y=0;y<=height;y+=step*6)for(float x=0;x<=width;x+=step*6)canvas.drawCircle(x+step*.5f,y+step*.5f,step*.5f,paint);}
            else if("linen".equals(texture)){paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(Math.max(.5f,step*.18f));paint.setColor(Color.argb(23,255,255,255));for(float p=0;p<=Math.max(width,height);p+=step*4){canvas.drawLine(p,0,p,height,paint);canvas.drawLine(0,p,width,p,paint);}paint.setStyle(Paint.Style.FILL);}
            else if("film".equals(texture)){
                // A fixed seed makes the film grain identical on every render. The top 53 bits
                // divided by 2^53 give a coordinate in [0,1).
                long seed=-3335678366873096957L;
                for(int i=0;i<900;i++){
                    seed=seed*6364136223846793005L+1442695040888963407L;double x=((seed>>>11)&0x1fffffffffffffL)/9007199254740992d;
                    seed=seed*6364136223846793005L+1442695040888963407L;double y=((seed>>>11)&0x1fffffffffffffL)/9007199254740992d;int shade=(seed&1)==0?255:0;
                    paint.setColor(Color.argb(17,shade,shade,shade));canvas.drawCircle((float)x*width,(float)y*height,step*.21f,paint);
                }
            }else{paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(Math.max(.5f,step*.22f));paint.setColor(Color.argb(14,0,0,0));for(float p=-height;p<=width;p+=step*5)canvas.drawLine(p,0,p+height,height,paint);paint.setStyle(Paint.Style.FILL);}
        }else if("photo".equals(kind)||"blurredPhoto".equals(kind)){
            // Cover scaling fills the whole bitmap while keeping the aspect ratio, centring the
            // image and cropping any overflow.
            float scale=Math.max((float)width/cutout.getWidth(),(float)height/cutout.getHeight());float w=cutout.getWidth()*scale,h=cutout.getHeight()*scale;
            canvas.drawBitmap(cutout,null,new RectF((width-w)*.5f,(height-h)*.5f,(width+w)*.5f,(height+h)*.5f),paint);
        }else throw new IllegalArgumentException("unsupported cutout background");
        // Photo brightness is shown as a white overlay when positive and black when negative. For
        // example, 0.5 gives alpha round(0.5*0.65*255)=83.
        if(("photo".equals(kind)||"blurredPhoto".equals(kind))&&Math.abs(config.brightness)>.001){
            paint.setColor(Color.argb((int)Math.round(Math.abs(config.brightness)*.65*255),config.brightness>0?255:0,config.brightness>0?255:0,config.brightness>0?255:0));canvas.drawRect(0,0,width,height,paint);
        }
    }

    public static boolean supportsTransparency(String format,boolean mustKeepAlpha){
        return mustKeepAlpha&&("png".equals(format)||"webp".equals(format));
    }

    public static void drawLabel(Canvas canvas,String text,float width,float scale,Paint fill,Paint textPaint){
        RectF rect=new RectF(18*scale,82*scale,width-18*scale,132*scale);fill.setStyle(Paint.Style.FILL);fill.setColor(Color.rgb(41,40,44));canvas.drawRoundRect(rect,6*scale,6*scale,fill);
        textPaint.setTextSize(12*scale);textPaint.setColor(Color.WHITE);textPaint.setTextAlign(Paint.Align.CENTER);textPaint.setTypeface(Typeface.create("sans-serif",Typeface.BOLD));
        canvas.drawText(text==null?"":text,rect.centerX(),rect.centerY()+4*scale,textPaint);
    }

    public static void drawCheckerboard(Bitmap bitmap){
        Canvas canvas=new Canvas(bitmap);Paint paint=new Paint();
        // Square size is at least 8px. For example, a short side of 1200 gives 50.
        int step=Math.max(8,Math.min(bitmap.getWidth(),bitmap.getHeight())/24);
        canvas.drawColor(Color.rgb(42,42,45));
        paint.setColor(Color.rgb(62,62,66));
        // Odd rows start one square in, so squares alternate between rows.
        for(int y=0;y<bitmap.getHeight();y+=step)
            for(int x=(y/step&1)*step;x<bitmap.getWidth();x+=step*2)
                canvas.drawRect(x,y,Math.min(bitmap.getWidth(),x+step),Math.min(bitmap.getHeight(),y+step),paint);
    }

    public static boolean isBlurRectangleEffect(PrivacyMask mask){
        return "blur".equals(mask.effect)&&"rectangle".equals(mask.shape);
    }

    public static MoreOption createDescriptor(String value,int labelResource,ShadowSettings settings){
        return new MoreOption(value,labelResource,1,true,false,value.equals(settings.fillType));
    }

}
