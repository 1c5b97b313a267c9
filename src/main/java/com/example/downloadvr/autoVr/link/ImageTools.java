/*
 * Runs one of four image operations on uploaded files and returns the path of a fresh, uniquely
 * named output folder under the key "directory". cubeToSphere needs exactly six face images and
 * composes one panorama. The other operations take 2:1 panoramas one at a time: sphereToCube
 * writes six faces, watermark tiles text across the image, and mask paints over the down face and
 * recomposes the panorama. Uploads are staged in a ".work" folder, which is cleaned up in the
 * finally block.
 */
package com.example.downloadvr.autoVr.link;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.springframework.web.multipart.MultipartFile;

final class ImageTools {
    static Map<String,String> run(MultipartFile[] files,String operation,String text,int fontSize,float opacity,String directory,int width,MultipartFile maskImage) throws Exception {
        // All ranges are checked before any directory is created. width must be even, between 64
        // and 8192.
        if(files==null||files.length==0||files.length>100||width<64||width>8192||width%2!=0||fontSize<12||fontSize>200||opacity<0.1||opacity>1||text.length()>200) throw new IllegalArgumentException("请检查图片数量和处理参数");
        if(!Arrays.asList("sphereToCube","cubeToSphere","watermark","mask").contains(operation)) throw new IllegalArgumentException("未知操作");
        Path out=Files.createDirectories(Paths.get(directory).toAbsolutePath().normalize().resolve("图像工具-"+UUID.randomUUID())), temp=Files.createDirectories(out.resolve(".work"));
        try {
            if(operation.equals("cubeToSphere")){
                if(files.length!=6) throw new IOException("请选择同一场景的六张面图");
                Set<String> seen=new HashSet<>();
                // The face letter must end the lowercased name after an underscore or at the
                // start, so "scene_F.JPG" gives "f". Six files with no repeated letter means all
                // six faces are present.
                for(MultipartFile f:files){String n=f.getOriginalFilename()==null?"":f.getOriginalFilename().toLowerCase(Locale.ROOT);Matcher m=Pattern.compile("(?:^|_)([rludfb])\\.(?:jpg|jpeg|png)$").matcher(n);if(!m.find()||!seen.add(m.group(1)))throw new IOException("六面命名重复或缺失，请使用 r/l/u/d/f/b.jpg");save(f,temp.resolve(m.group(1)+".jpg"));}
                CubeComposer.compose(temp,out.resolve("全景图.jpg"),width,()->false);
            } else {
                int index=0;
                // Every upload overwrites the same input.img. The 3-digit index keeps identical
                // original names apart, so a second "a.png" becomes "002-" plus the sanitized "a".
                for(MultipartFile f:files){ Path src=temp.resolve("input.img"); save(f,src); int[]d=CubeComposer.dimensions(src); if(d[0]!=d[1]*2) throw new IOException("仅支持2:1全景图"); String base=f.getOriginalFilename()==null?"image":Paths.get(f.getOriginalFilename()).getFileName().toString(); String name=String.format("%03d-",++index)+LinkDownloadService.safe(base.replaceFirst("\\.[^.]+$","")); BufferedImage image=CubeComposer.readFace(src,Math.min(width,d[0]));
                    // The face edge is width/4 clamped to 16..2048, so a 4096-wide image gives
                    // 1024.
                    if(operation.equals("sphereToCube")){ Path cube=Files.createDirectories(out.resolve(name)); toCube(image,cube,Math.max(16,Math.min(2048,image.getWidth()/4))); }
                    else if(operation.equals("watermark")){ Graphics2D g=image.createGraphics(); try{g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,opacity));g.setColor(Color.WHITE);g.setFont(new Font("Microsoft YaHei",Font.BOLD,fontSize));g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_ON);int sx=Math.max(200,g.getFontMetrics().stringWidth(text)+100);for(int y=fontSize;y<image.getHeight();y+=Math.max(120,fontSize*4))for(int x=20;x<image.getWidth();x+=sx)g.drawString(text,x,y);}finally{g.dispose();}ImageIO.write(image,"jpg",out.resolve(name+"_水印.jpg").toFile());}
                    else { Path cube=Files.createDirectories(temp.resolve("mask")); int cube_face=Math.max(16,Math.min(2048,image.getWidth()/4)); toCube(image,cube,cube_face); BufferedImage down=ImageIO.read(cube.resolve("d.jpg").toFile());Graphics2D g=down.createGraphics();try{g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,opacity));g.setColor(Color.WHITE);int diameter=cube_face*2/3;if(maskImage==null||maskImage.isEmpty())g.fillOval((cube_face-diameter)/2,(cube_face-diameter)/2,diameter,diameter);g.setColor(Color.DARK_GRAY);g.setFont(new Font("Microsoft YaHei",Font.BOLD,Math.min(fontSize,cube_face/10)));if(maskImage!=null&&!maskImage.isEmpty()){Path iconPath=temp.resolve("overlay.png");save(maskImage,iconPath);BufferedImage overlay=CubeComposer.readFace(iconPath,cube_face);g.drawImage(overlay,(cube_face-diameter)/2,(cube_face-diameter)/2,diameter,diameter,null);overlay.flush();}else {String[] lines=text.split("\\n");int y=cube_face/2-lines.length*g.getFontMetrics().getHeight()/2;for(String line:lines){y+=g.getFontMetrics().getHeight();g.drawString(line,(cube_face-g.getFontMetrics().stringWidth(line))/2,y);}}}finally{g.dispose();}ImageIO.write(down,"png",cube.resolve("d.jpg").toFile());CubeComposer.compose(cube,out.resolve(name+"_遮罩.jpg"),image.getWidth()/2*2,()->false);down.flush();}
                    image.flush(); }
            }
        } finally { SceneProducts.clean(out,temp); }
        return Collections.singletonMap("directory",out.toString());
    }
    /**
     * The byte limit is checked before copying. The pixel limit, 16384² = 268,435,456, is checked
     * after, using long multiplication so the product cannot overflow.
     */
    static void save(MultipartFile f,Path t)throws IOException{ if(f.getSize()>64*1024*1024)throw new IOException("单张图片超过64MB");try(InputStream in=f.getInputStream()){Files.copy(in,t,StandardCopyOption.REPLACE_EXISTING);}int[]d=CubeComposer.dimensions(t);if((long)d[0]*d[1]>268_435_456L)throw new IOException("图片像素超过处理上限");}
    /**
     * Each pixel center is mapped to a direction on the cube, then to yaw atan2(a,c) and pitch
     * asin(b/len), which index the panorama columns and rows. The center of face f has yaw 0 and
     * pitch 0, which maps to the image center. Modulo wraps the column, and the row is clamped.
     */
    static void toCube(BufferedImage src,Path dir,int face)throws IOException{for(String p:LinkResolver.FACES){BufferedImage o=new BufferedImage(face,face,BufferedImage.TYPE_INT_RGB);for(int y=0;y<face;y++)for(int x=0;x<face;x++){double u=2*(x+0.5)/face-1,v=2*(y+0.5)/face-1,a=0,b=0,c=0;switch(p){case"f":a=u;b=-v;c=1;break;case"b":a=-u;b=-v;c=-1;break;case"r":a=1;b=-v;c=-u;break;case"l":a=-1;b=-v;c=u;break;case"u":a=u;b=1;c=v;break;case"d":a=u;b=-1;c=-v;break;}double l=Math.sqrt(a*a+b*b+c*c);double yaw=Math.atan2(a,c),pitch=Math.asin(b/l);int sx=(int)((yaw/(2*Math.PI)+0.5)*src.getWidth())%src.getWidth();int sy=Math.max(0,Math.min(src.getHeight()-1,(int)((0.5-pitch/Math.PI)*src.getHeight())));o.setRGB(x,y,src.getRGB(sx,sy));}ImageIO.write(o,"jpg",dir.resolve(p+".jpg").toFile());o.flush();}}
}
