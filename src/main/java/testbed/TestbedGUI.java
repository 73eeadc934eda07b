package testbed;

import static java.lang.Math.abs;
import static java.lang.Math.toDegrees;
import static java.lang.Math.toRadians;
import static shared.CustomMath.dot;
import static shared.CustomMath.valueToString;
import static shared.CustomMath.vector;

import Jama.Matrix;

import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLProfile;
import com.jogamp.opengl.awt.GLCanvas;

import interfaces.Path;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import testbed.Renderer.RendererType;
import testbed.gui.CheckBoxWriter;
import testbed.gui.CubeComboBox;
import testbed.gui.DoubleField;
import testbed.gui.DoubleFieldWriter;
import testbed.gui.KeyboardState;
import testbed.gui.MouseState;
import testbed.gui.RendererTimerListener;
import testbed.gui.UpdatingComponent;
import testbed.gui.UpdatingLabel;
import testbed.gui.UpdatingLabelReader;
import testbed.gui.WorldTimerListener;

public class TestbedGUI {

  /** The main window frame */
  private JFrame frame;

  /** Pane containing all different views */
  public JTabbedPane viewTabs;
  /** All renderers */
  private ArrayList<Renderer> renderers = new ArrayList<Renderer>();
  /** All canvases for the custom view, chase camera and orthographic views */
  public ArrayList<GLCanvas> canvases = new ArrayList<GLCanvas>();
  /** View of image sent to autopilot */
  public JLabel autopilotView;

  /** The simulated world */
  public World world;
  /** All world-dependent updating components, for when the world is changed */
  public ArrayList<UpdatingComponent> worldUpdatingComponents = new ArrayList<UpdatingComponent>();
  /** All updating DoubleFields managing drone fields */
  public ArrayList<DoubleField> droneUpdatingFields = new ArrayList<DoubleField>();

  /** Frames per second to display */
  public static final double FPS = 60d;
  /** Simulation updates per second */
  private static final double UPS = 100d;

  /** GUI components to add to JFrame */
  private ArrayList<Component> controlPanel = new ArrayList<Component>();
  /** Subpanel of GUI components */
  private JPanel subPanel = new JPanel(new GridBagLayout());
  /** Row where the next control component is to be added */
  private int row = 0;

  /** Width of the GUI window */
  private static final int WINDOW_WIDTH = 1280;
  /** Height of the GUI window */
  private static final int WINDOW_HEIGHT = 720;
  
  /** Relative width of labels in control rows */
  private static final double REL_LABEL_SPACE = 0.6d;
  
  /** RGBA colors of vectors displayed on the screen */
  protected static final float[][] displayVectorColors
    = {{1f, 0f, 0f, 1f}, {0f, 1f, 0, 1f}, {0f, 0f, 1f, 1f},
    {1f, 1f, 0, 1f}, {1f, 0f, 1f, 1f}};

  /** Timer for updating renderers */
  private Timer rendererTimer;
  /** Listener for updating renderers */
  public RendererTimerListener rendererTimerListener;
  /** Timer for updating simulation */
  private Timer worldTimer;

  /** Whether displaying the sky box */
  protected boolean showSkyBox = false;
  /** Whether displaying the velocity, angular velocity, angular momentum,
    * force and torque vectors */
  protected boolean[] showDisplayVectors = new boolean[5];
  /** Whether displaying normalized vectors */
  protected boolean showNormalizedVectors = true;

  /** Position of cube that will be added, or center of cubes to generate */
  private Matrix addCubePos = vector(0d, 0d, 0d);
  /** Amount of cubes to generate */
  private int addCubeAmount = 0;
  /** Radius in which to generate cubes */
  private double addCubeRadius = 0d;

  public static void main(final String[] args) {
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        // The socket is enabled exactly when any argument is given, and the first argument must
        // then be an integer port. Otherwise parseInt throws NumberFormatException.
        new TestbedGUI(args.length > 0, args.length > 0
          ? Integer.parseInt(args[0]) : 0);
      }
    });
  }
  
  private TestbedGUI(boolean allowSocket, int port) {
    // View tabs
    viewTabs = new JTabbedPane();
    addBorder(viewTabs, "Views");

    // First tab: custom software
    renderers.add(new Renderer(RendererType.CUSTOM, this));
    addCanvas();
    KeyboardState keys = new KeyboardState();
    // Keyboard and mouse input is only attached to the custom view's canvas.
    getCustomCanvas().addKeyListener(keys);
    MouseState mouse = new MouseState(this, getCustomCanvas());
    getCustomCanvas().addMouseListener(mouse);
    getCustomCanvas().addMouseMotionListener(mouse);
    getCustomCanvas().addMouseWheelListener(mouse);
    rendererTimerListener = new RendererTimerListener(this, keys, mouse);
    // The delay is rounded to whole milliseconds: 1000 / 60 gives 17 ms (about 59 frames per
    // second), and 1000 / 100 gives 10 ms.
    rendererTimer = new Timer((int) Math.round(1000d / FPS),
      rendererTimerListener);
    rendererTimer.start();
    worldTimer = new Timer((int) Math.round(1000d / UPS),
      new WorldTimerListener(this));
    worldTimer.start();
    addComponent(subPanel, getCustomCanvas(), 0, 0, 1, 1, 1, 1,
      GridBagConstraints.BOTH);
    pushTab(viewTabs, "Custom");

    // Second tab: chase camera view
    renderers.add(new Renderer(RendererType.CHASE, this));
    addCanvas();
    addComponent(subPanel, canvases.get(1), 0, 0, 1, 1, 1, 1,
      GridBagConstraints.BOTH);
    pushTab(viewTabs, "Chase");

    // Third tab: two orthographic views
    double worldWidth = 200d;
    renderers.add(new Renderer(RendererType.ORTHOGRAPHIC, this));
    addCanvas();
    addCanvas();
    // Both orthographic cameras sit at z = -100, half of worldWidth. Each view is 240 wide, giving
    // a 20% margin around a 200-wide world.
    renderers.get(2).setCamera(vector(0d, 0d, -worldWidth / 2d),
      vector(0d, -1d, 0d), vector(-1d, 0d, 0d));
    renderers.get(2).setFOVWidth(1.2d * worldWidth);

    renderers.add(new Renderer(RendererType.ORTHOGRAPHIC, this));
    // Same position and width as the first orthographic view, differing only in the two
    // orientation vectors.
    renderers.get(3).setCamera(vector(0d, 0d, -worldWidth / 2d),
      vector(-1d, 0d, 0d), vector(0d, 1d, 0d));
    renderers.get(3).setFOVWidth(1.2d * worldWidth);

    addComponent(subPanel, canvases.get(2), 0, 0, 1, 1, 1, 0.5,
      GridBagConstraints.BOTH);
    addComponent(subPanel, new JSeparator(), 0, 1, 1, 1, 1, 0,
      GridBagConstraints.HORIZONTAL);
    addComponent(subPanel, canvases.get(3), 0, 2, 1, 1, 1, 0.5,
      GridBagConstraints.BOTH);
    pushTab(viewTabs, "Orthographic");

    // Fourth tab: image sent to the autopilot
    autopilotView = new JLabel();
    addComponent(subPanel, autopilotView, 0, 0, 1, 1, 1, 1,
      GridBagConstraints.NONE);
    pushTab(viewTabs, "Autopilot");

    // Attach each renderer to its canvas
    for (int i = 0; i < canvases.size(); i++) {
      canvases.get(i).addGLEventListener(renderers.get(i));
    }

    // Create the world and add the drone
    setWorld(new World());
    world.addDrone(allowSocket, port);
    
    // Information about world
    addLabeledUpdatingLabel("Updates/second", new UpdatingLabelReader() {
      @Override
      public String read() {
        return Integer.toString(world.displayUPS);
      }
    });
    addLabeledField("Time rate", world.timeRate,
      new DoubleFieldWriter() {
        @Override
        public void write(double val) {
          world.setTimeRate(val);
        }
      });
    addLabeledField("Speed", RendererTimerListener.defaultSpeed,
      new DoubleFieldWriter() {
        @Override
        public void write(double val) {
          rendererTimerListener.setSpeed(val);
        }
      });
    addLabeledField("Angular speed",
      toDegrees(RendererTimerListener.defaultAngularSpeed),
      new DoubleFieldWriter() {
        @Override
        public void write(double val) {
          rendererTimerListener.setAngularSpeed(toRadians(val));
        }
      });
    addLabeledField("Vertical FOV", toDegrees(getCustomRenderer().FOVY),
      new DoubleFieldWriter() {
        @Override
        public void write(double val) {
          getCustomRenderer().setFOVY(toRadians(val));
        }
      });
    addLabeledCheckbox("Show sky box", showSkyBox,
      new CheckBoxWriter() {
        @Override
        public void write(boolean val) {
          showSkyBox = val;
        }
      });
    
    addStretch();

    addButton("Quit", new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent event) {
        onExit();
      }
    });

    // Every control added since the last push lands in the current subPanel. A push files that
    // panel and starts a fresh one at row 0, so each push must follow the controls meant for it.
    pushSubPanel("Controls");
    JTabbedPane worldTabs = new JTabbedPane();
    addBorder(worldTabs, "Configuration");

    // Tab for controlling aerodynamic parameters of the world
    addLabeledField("Gravity", world.getGravity(),
      new DoubleFieldWriter() {
        @Override
        public void write(double val) {
          world.setGravity(val);
        }
      });
    addLabeledField("Maximal thrust", world.getMaxThrust(),
      new DoubleFieldWriter() {
        @Override
        public void write(double val) {
          world.setMaxThrust(val);
        }
      });
    addLabeledField("Maximal AOA", toDegrees(world.getMaxAOA()),
      new DoubleFieldWriter() {
        @Override
        public void write(double val) {
          world.setMaxAOA(toRadians(val));
        }
      });
    addLabeledField("Wing lift slope", world.getWingLiftSlope(),
      new DoubleFieldWriter() {
        @Override
        public void write(double val) {
          world.setWingLiftSlope(val);
        }
      });
    addLabeledField("Horizontal stabilizer lift slope", world.getHorStabLiftSlope(),
      new DoubleFieldWriter() {
        @Override
        public void write(double val) {
          world.setHorStabLiftSlope(val);
        }
      });
    addLabeledField("Vertical stabilizer lift slope", world.getVerStabLiftSlope(),
      new DoubleFieldWriter() {
        @Override
        public void write(double val) {
          world.setVerStabLiftSlope(val);
        }
      });
    addLabeledCheckbox("Use new Euler angles", world.useNewEulerAngles,
      new CheckBoxWriter() {
        @Override
        public void write(boolean val) {
          world.setUseNewEulerAngles(val);
        }
      });

    addStretch();
    
    pushTab(worldTabs, "Air physics");
    addLabeledField("Tyre slope", world.getTyreSlope(),
      new DoubleFieldWriter() {
        @Override
        public void write(double val) {
          world.setTyreSlope(val);
        }
      });
    addLabeledField("Damp slope", world.getDampSlope(),
      new DoubleFieldWriter() {
        @Override
        public void write(double val) {
          world.setDampSlope(val);
        }
      });
    addLabeledField("Maximal braking force", world.getRMax(),
      new DoubleFieldWriter() {
        @Override
        public void write(double val) {
          world.setRMax(val);
        }
      });
    addLabeledField("Friction slope", world.getFcMax(),
      new DoubleFieldWriter() {
        @Override
        public void write(double val) {
          world.setFcMax(val);
        }
      });

    addStretch();

    pushTab(worldTabs, "Ground physics");
    addLabeledField("Wing size", world.getWingX(),
      new DoubleFieldWriter() {
        @Override
        public void write(double val) {
          world.setWingX(val);
        }
      });
    addLabeledField("Tail size", world.getTailSize(),
      new DoubleFieldWriter() {
        @Override
        public void write(double val) {
          world.setTailSize(val);
        }
      });
    // With allowPositive false and allowNegative true, this field only accepts zero or negative
    // values.
    addLabeledField("Wheel Y", world.getWheelY(), false, true,
      new DoubleFieldWriter() {
        @Override
        public void write(double val) {
          world.setWheelY(val);
        }
      });
    addLabeledField("Front wheel Z", world.getFrontWheelZ(), false, true,
      new DoubleFieldWriter() {
        @Override
        public void write(double val) {
          world.setFrontWheelZ(val);
        }
      });
    addLabeledField("Rear wheel Z", world.getRearWheelZ(),
      new DoubleFieldWriter() {
        @Override
        public void write(double val) {
          world.setRearWheelZ(val);
        }
      });
    addLabeledField("Rear wheel X", world.getRearWheelX(),
      new DoubleFieldWriter() {
        @Override
        public void write(double val) {
          world.setRearWheelX(val);
        }
      });
    addLabeledField("Tyre radius", world.getTyreRadius(),
      new DoubleFieldWriter() {
        @Override
        public void write(double val) {
          world.setTyreRadius(val);
        }
      });
    addLabeledField("Engine mass", world.getEngineMass(),
      new DoubleFieldWriter() {
        @Override
        public void write(double val) {
          world.setEngineMass(val);
        }
      });
    addLabeledField("Wing mass", world.getWingMass(),
      new DoubleFieldWriter() {
        @Override
        public void write(double val) {
          world.setWingMass(val);
        }
      });
    addLabeledField("Tail mass", world.getTailMass(),
      new DoubleFieldWriter() {
        @Override
        public void write(double val) {
          world.setTailMass(val);
        }
      });

    addStretch();

    pushTab(worldTabs, "Structure");
    addLabeledField("Horizontal FOV", toDegrees(world.getHorizontalAngleOfView()),
      new DoubleFieldWriter() {
        @Override
        public void write(double val) {
          world.setCameraHorAngle(toRadians(val));
        }
      });
    addLabeledField("Vertical FOV", toDegrees(world.getVerticalAngleOfView()),
      new DoubleFieldWriter() {
        @Override
        public void write(double val) {
          world.setCameraVerAngle(toRadians(val));
        }
      });
    addLabeledField("Camera width", world.getNbColumns(),
      new DoubleFieldWriter() {
        @Override
        public void write(double val) {
          // The camera width is rounded to a whole number of columns. The height follows from the
          // world and is only displayed.
          world.setCameraWidth((int) Math.round(val));
        }
      });
    addLabeledUpdatingLabel("Camera height",
      new UpdatingLabelReader() {
        @Override
        public String read() {
          return Integer.toString(world.getNbRows());
        }
      });

    addStretch();

    pushTab(worldTabs, "Camera");
    controlPanel.add(worldTabs);

    // Tab for information about selected object and object creation
    JTabbedPane objectTabs = new JTabbedPane();
    addBorder(objectTabs, "Objects");
    
    addLabeledUpdatingLabel("ID", new UpdatingLabelReader() {
      @Override
      public String read() {
        return world.getDroneID();
      }
    });

    addLabeledUpdatingLabel("Position", new UpdatingLabelReader() {
      @Override
      public String read() {
        return UpdatingLabel.vectorToString(getDronePos());
      }
    });

    addLabeledUpdatingLabel("Heading, pitch, roll",
      new UpdatingLabelReader() {
        @Override
        public String read() {
          // Heading, pitch and roll are shown in degrees. Without a drone the label shows zeros.
          return UpdatingLabel.vectorToString(
            world.drone == null ? vector(0d, 0d, 0d)
            : vector(world.drone.heading, world.drone.pitch,
            world.drone.roll).times(180d / Math.PI));
        }
      });

    String[] names = {"Velocity", "Angular velocity", "Angular momentum",
      "Force", "Torque"};

    for (int i = 0; i < names.length; i++) {
      // The loop variable is copied to a final local so the anonymous reader and writer each keep
      // their own index.
      final int index = i;
      addLabeledUpdatingLabelAndCheckbox(names[i],
        new UpdatingLabelReader() {
          @Override
          public String read() {
            return UpdatingLabel.vectorToString(getDisplayVectors()[index]);
          }
        },
        showDisplayVectors[i], new CheckBoxWriter() {
          @Override
          public void write(boolean val) {
            showDisplayVectors[index] = val;
          }
        });
    }
    addLabeledCheckbox("Show normalized vectors", showNormalizedVectors,
      new CheckBoxWriter() {
        @Override
        public void write(boolean val) {
          showNormalizedVectors = val;
        }
      });

    addStretch();

    addButton("Remove", new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent event) {
        world.removeDrone();
      }
    });

    pushTab(objectTabs, "Drone");

    // Tab for information about selected cube and cube creation
    addLabeledCubeComboBox("Select cube");

    addLabeledUpdatingLabel("Position", new UpdatingLabelReader() {
      @Override
      public String read() {
        return UpdatingLabel.vectorToString(world.selectedCube == null
          ? vector(0d, 0d, 0d) : world.selectedCube.pos);
      }
    });

    addLabeledUpdatingLabel("Approximate position",
      new UpdatingLabelReader() {
        @Override
        public String read() {
          return UpdatingLabel.vectorToString(world.selectedCube == null
            ? vector(0d, 0d, 0d) : world.selectedCube.getApproximatePos());
        }
      });

    addLabeledUpdatingLabel("Hue", new UpdatingLabelReader() {
      @Override
      public String read() {
        return valueToString(world.selectedCube == null
          ? 0d : world.selectedCube.hue, 2);
      }
    });

    addLabeledUpdatingLabel("Saturation", new UpdatingLabelReader() {
      @Override
      public String read() {
        return valueToString(world.selectedCube == null
          ? 0d : world.selectedCube.saturation, 2);
      }
    });

    addStretch();

    addButton("Remove", new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent event) {
        world.removeCube(world.selectedCube);
        setSelectedCube(null);
      }
    });
    addButton("Deselect", new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent event) {
        setSelectedCube(null);
      }
    });
    addButton("Remove all", new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent event) {
        // Always removes the head of the list and relies on removeCube shrinking world.cubes.
        // Iterating over the list while removing from it would break the iteration.
        while (!world.cubes.isEmpty()) {
          world.removeCube(world.cubes.get(0));
        }
        setSelectedCube(null);
      }
    });
    addButton("Set path", new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent event) {
        if (world.drone != null) {
          // Cube positions are copied into float arrays at click time, so later cube changes do
          // not alter the path. With no cubes the path is three empty arrays. With no drone,
          // nothing happens.
          final int amount = world.cubes.size();
          final float[] x = new float[amount];
          final float[] y = new float[amount];
          final float[] z = new float[amount];
          for (int i = 0; i < amount; i++) {  
            Matrix pos = world.cubes.get(i).getApproximatePos();
            x[i] = (float) pos.get(0, 0);
            y[i] = (float) pos.get(1, 0);
            z[i] = (float) pos.get(2, 0);
          }
          world.drone.autopilot.setPath(new Path() {
            @Override
            public float[] getX() {
              return x;
            }
            @Override
            public float[] getY() {
              return y;
            }
            @Override
            public float[] getZ() {
              return z;
            }
          });
        }
      }
    });

    pushTab(objectTabs, "Cubes");

    // Cube generation
    String[] cubeCoordinateNames = {"Center X", "Center Y", "Center Z"};
    for (int i = 0; i < 3; i++) {
      final int index = i;
      // The centre coordinates accept negative values, unlike radius and amount.
      addLabeledField(cubeCoordinateNames[i], addCubePos.get(i, 0), true,
        new DoubleFieldWriter() {
          @Override
          public void write(double val) {
            addCubePos.set(index, 0, val);
          }
        });
    }
    addLabeledField("Radius", addCubeRadius, new DoubleFieldWriter() {
        @Override
        public void write(double val) {
          addCubeRadius = val;
        }
      });
    addLabeledField("Amount", addCubeAmount, new DoubleFieldWriter() {
        @Override
        public void write(double val) {
          // The amount is rounded to a whole number of cubes.
          addCubeAmount = (int) Math.round(val);
        }
      });
    // Has no writer; the Generate cubes action reads the checkbox state directly when clicked.
    final JCheckBox spaceOutCheckbox = addLabeledCheckbox(
      "Space out cubes", true);

    addStretch();

    addButton("Add cube", new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent event) {
        // Passes a copy because the centre fields keep writing into addCubePos. The added cube
        // must not move when those fields change.
        world.addCube(addCubePos.copy());
      }
    });
    addButton("Generate cubes", new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent event) {
        world.generateCubesInSphere(addCubePos, addCubeRadius,
          addCubeAmount, spaceOutCheckbox.isSelected());
      }
    });

    pushTab(objectTabs, "Generate cubes");
    addButton("Generate cubes in cylinder", new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent event) {
        world.generateCubesInCylinder();
      }
    });

    addStretch();

    addButton("Load pre-set", new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent event) {
        JFileChooser fs = new JFileChooser(new File("./"));
        int val = fs.showOpenDialog(frame);
        if (val == JFileChooser.APPROVE_OPTION) {
          world.loadCubes(fs.getSelectedFile().getPath());
        }
      }
    });
    addButton("Save pre-set", new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent event) {
        JFileChooser fs = new JFileChooser(new File("./"));
        int val = fs.showSaveDialog(frame);
        if (val == JFileChooser.APPROVE_OPTION) {
          world.saveCubes(fs.getSelectedFile().getPath());
        }
      }
    });

    pushTab(objectTabs, "Pre-sets");
    controlPanel.add(objectTabs);

    JPanel panel = new JPanel(new GridBagLayout());
    // The view tabs span all control-panel columns on row 0. Each control panel below gets an
    // equal width share: with the three panels built here, each weight is 1/3.
    addComponent(panel, viewTabs, 0, 0, controlPanel.size(), 1,
      1, 1, GridBagConstraints.BOTH);
    for (int i = 0; i < controlPanel.size(); i++) {
      addComponent(panel, controlPanel.get(i), i, 1, 1, 1,
        1d / controlPanel.size(), 0, GridBagConstraints.BOTH);
    }

    frame = new JFrame("Provided testbed 2017-2018");
    frame.setContentPane(panel);
    frame.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent windowevent) {
        onExit();
      }
    });
    frame.setBackground(Color.white);
    frame.setSize(WINDOW_WIDTH, WINDOW_HEIGHT);
    frame.setLocationRelativeTo(null);
    frame.setVisible(true);
    // Sizes are only known once the frame has been laid out and shown. Fixing each updating
    // component's preferred size to its current size keeps the layout from shifting when the
    // displayed text changes length. pack then uses these sizes.
    for (UpdatingComponent c: worldUpdatingComponents) {
      ((Component) c).setPreferredSize(((Component) c).getSize());
    }
    frame.pack();
  }

  /**
   * Function called when the window is closed. Delete objects, so the simulator
   * ends.
   */
  private void onExit() {
    // Destroys the world, stops both timers so no further ticks run, and then releases the window.
    setWorld(null);
    rendererTimer.stop();
    worldTimer.stop();
    frame.dispose();
  }

  /**
   * Sets the world. Also sets this for all renderers.
   */
  protected void setWorld(World newWorld) {
    // The previous world is destroyed before being replaced. With null, as in onExit, the world is
    // destroyed but the field and the renderers still refer to it.
    if (world != null) {
      world.destroy();
    }
    if (newWorld != null) {
      world = newWorld;
      for (Renderer r: renderers) {
        r.setWorld(world);
      }
      // A new world starts with no selection.
      world.selectedCube = null;
      rendererTimerListener.initializeDirection();
    }
  }
  
  /**
   * Every canvas requests the GL2 profile.
   */
  private void addCanvas() {
    canvases.add(new GLCanvas(new GLCapabilities(
      GLProfile.get(GLProfile.GL2)
    )));
  }

  /** Returns the renderer of the custom view */
  public Renderer getCustomRenderer() {
    return renderers.get(0);
  }
  
  /** Returns the canvas of the custom view */
  private GLCanvas getCustomCanvas() {
    return canvases.get(0);
  }
  
  /**
   * Converts an RGB image represented by an array of bytes into an
   * BufferedImage.
   * @param image Array of bytes in RGB format
   * @param width Image width
   * @param border Adds a 1-pixel border around the image
   * @return BufferedImage showing the image
   */
  public static BufferedImage arrayToBufferedImage(
      byte[] image, int width, boolean border) {
    // Three bytes per pixel, and integer division drops trailing bytes that do not fill a whole
    // row. For example, width 4 and 40 bytes gives 3 rows, and the last 4 bytes are ignored. A
    // width of 0 throws ArithmeticException.
    int height = image.length / 3 / width;
    // With border set, the image is 2 pixels larger in each direction and every pixel is shifted
    // by one. The untouched border pixels keep the zero value a new TYPE_INT_RGB image starts
    // with.
    BufferedImage buf = new BufferedImage(width + (border ? 2 : 0),
      height + (border ? 2 : 0), BufferedImage.TYPE_INT_RGB);
    for (int row = 0; row < height; row++) {
      for (int col = 0; col < width; col++) {
        // Java bytes are signed, so each one is masked with 0xff before shifting. Otherwise a
        // value like (byte) 0xC8 would sign-extend and corrupt the higher channels.
        buf.setRGB(col + (border ? 1 : 0), row + (border ? 1 : 0),
          ((image[3 * (row * width + col)] & 0xff) << 16)
          | ((image[3 * (row * width + col) + 1] & 0xff) << 8)
          | ((image[3 * (row * width + col) + 2] & 0xff)));
      }
    }
    return buf;
  }

  /**
   * Adds a line with a name and a numerical field on it. Does not allow
   * negative values.
   * @param name Name of parameter to show
   * @param defaultValue Default value of the field
   */
  private void addLabeledField(String name, double defaultValue,
      DoubleFieldWriter writer) {
    addLabeledField(name, defaultValue, false, writer);
  }
  /**
   * Adds a line with a name and a numerical field on it.
   * @param name Name of parameter to show
   * @param defaultValue Default value of the field
   * @param allowNegative Whether allowing negative numbers
   */
  private void addLabeledField(String name, double defaultValue,
      boolean allowNegative, DoubleFieldWriter writer) {
    addLabeledField(name, defaultValue, true, allowNegative, writer);
  }
  private void addLabeledField(String name, double defaultValue,
      boolean allowPositive, boolean allowNegative,
      DoubleFieldWriter writer) {
    addLeftComponent(new JLabel(name));
    addRightComponent(new DoubleField(defaultValue, allowPositive, allowNegative,
      writer));
    row++;
  }

  /**
   * Adds a line with a box where one may select a cube or specify no cube.
   * @param name Name shown next to the box
   */
  private void addLabeledCubeComboBox(String name) {
    addLeftComponent(new JLabel(name));
    CubeComboBox box = new CubeComboBox(this);
    addRightComponent(box);
    worldUpdatingComponents.add(box);
    row++;
  }

  /**
   * Adds a line with a name and a numerical value on it.
   * @param name Name of parameter to show
   * @param reader Function to read value
   */
  private void addLabeledUpdatingLabel(String name, UpdatingLabelReader reader) {
    addLeftComponent(new JLabel(name));
    UpdatingLabel label = new UpdatingLabel(reader);
    addRightComponent(label);
    worldUpdatingComponents.add(label);
    row++;
  }

  /**
   * Adds a line with a name and a checkbox on it.
   * @param name Name of parameter to show
   * @param defaultValue Default value of the checkbox
   * @return The added checkbox
   */
  private JCheckBox addLabeledCheckbox(final String name, boolean defaultValue) {
    // A no-op writer, for callers that read the returned checkbox themselves.
    return addLabeledCheckbox(name, defaultValue, new CheckBoxWriter() {
      @Override
      public void write(boolean val) {};
    });
  }
  /**
   * Adds a line with a name and a checkbox on it.
   * @param name Name of parameter to show
   * @param defaultValue Default value of the checkbox
   * @return The added checkbox
   */
  private JCheckBox addLabeledCheckbox(final String name, boolean defaultValue,
      final CheckBoxWriter writer) {
    addLeftComponent(new JLabel(name));
    JCheckBox checkbox = new JCheckBox();
    checkbox.setSelected(defaultValue);
    checkbox.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent event) {
        writer.write(checkbox.isSelected());
      }
    });
    addRightComponent(checkbox);
    row++;
    return checkbox;
  }

  /**
   * Adds a button.
   * @param text Text written on the button
   * @param action Function to call when the button is pushed
   */
  private void addButton(String text, ActionListener action) {
    JButton button = new JButton(text);
    button.addActionListener(action);
    addFullComponent(button);
  }

  /**
   * Adds a combination of a updating field and a checkbox on the same line.
   * @param name Name of parameter shown in text
   * @param reader Function to read value
   * @param defaultCheckboxValue Default value of checkbox
   * @param writer Function to call when the checkbox value is changed
   */
  private void addLabeledUpdatingLabelAndCheckbox(String name, UpdatingLabelReader reader,
      boolean defaultCheckboxValue, final CheckBoxWriter writer) {
    // Add name, updating field, checkbox to subPanel
    addControlComponent(new JLabel(name), 0, 1, 1d, 0, GridBagConstraints.HORIZONTAL);
    UpdatingLabel label = new UpdatingLabel(reader);
    // The label, value and checkbox each get weight 1, so the three share the row equally.
    addControlComponent(label, 1, 1, 1d, 0, GridBagConstraints.HORIZONTAL);
    worldUpdatingComponents.add(label);
    JCheckBox checkbox = new JCheckBox();
    checkbox.setSelected(defaultCheckboxValue);
    checkbox.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent event) {
        writer.write(checkbox.isSelected());
      }
    });
    addControlComponent(checkbox, 2, 1, 1d, 0, GridBagConstraints.HORIZONTAL);

    // On to the next line
    row++;
  }

  /**
   * Adds a blank label in the center of subPanel, so components do not spread
   * wide over the subPanel
   */
  private void addStretch() {
    // The weighty of 1 makes this blank label absorb all spare vertical space. Rows above it stay
    // packed at the top, and buttons added after it sit at the bottom.
    addControlComponent(new JLabel(""), 0, 2, 1d, 1d,
      GridBagConstraints.BOTH);
    row++;
  }

  /**
   * Does not advance row; the caller increments it after adding the matching right component.
   * Labels take 0.6 of the row width.
   */
  private void addLeftComponent(Component comp) {
    addControlComponent(comp, 0, 1, REL_LABEL_SPACE, 0,
      GridBagConstraints.HORIZONTAL);
  }

  /**
   * Takes the remaining 0.4 of the row width.
   */
  private void addRightComponent(Component comp) {
    addControlComponent(comp, 1, 1, 1d - REL_LABEL_SPACE, 0,
      GridBagConstraints.HORIZONTAL);
  }

  /**
   * Spans both columns and advances row itself, unlike the left and right helpers.
   */
  private void addFullComponent(Component comp) {
    addControlComponent(comp, 0, 2, 1d, 0,
      GridBagConstraints.HORIZONTAL);
    row++;
  }

  private void addControlComponent(Component comp, int col, int numCols, double xWeight,
      double yWeight, int fill) {
    addComponent(subPanel, comp, col, row, numCols, 1, xWeight, yWeight, fill);
  }

  private static void addComponent(JPanel panel, Component comp, int col, int row,
      int numCols, int numRows, double xWeight, double yWeight, int fill) {
    GridBagConstraints c = new GridBagConstraints();
    c.gridx = col;
    c.gridy = row;
    c.gridwidth = numCols;
    c.gridheight = numRows;
    c.weightx = xWeight;
    c.weighty = yWeight;
    c.fill = fill;
    panel.add(comp, c);
  }

  private void pushSubPanel(String name) {
    addBorder(subPanel, name);
    controlPanel.add(subPanel);
    subPanel = new JPanel(new GridBagLayout());
    row = 0;
  }
  
  private static void addBorder(JComponent comp, String name) {
    comp.setBorder(BorderFactory.createTitledBorder(
      BorderFactory.createLineBorder(Color.black), name));
  }

  private void pushTab(JTabbedPane panel, String name) {
    panel.addTab(name, subPanel);
    // Like pushSubPanel, but files the current subPanel as a tab. Controls added afterwards start
    // on row 0 of a new panel.
    subPanel = new JPanel(new GridBagLayout());
    row = 0;
  }

  /**
   * Position of drone, or zero vector when no drone exists
   */
  private Matrix getDronePos() {
    if (world.drone == null) {
      return vector(0d, 0d, 0d);
    }
    return world.drone.pos;
  }

  /**
   * Returns drone velocity, angular velocity, angular momentum, forces and
   * torques in that order, or all-zero vectors if there is no drone
   */
  protected Matrix[] getDisplayVectors() {
    Matrix[] res = new Matrix[5];
    Drone drone = world.drone;
    // Without a drone, fresh zero vectors are returned so the labels and renderers still get five
    // entries.
    if (drone == null) {
      for (int i = 0; i < 5; i++) {
        res[i] = vector(0d, 0d, 0d);
      }
      return res;
    }
    // The order must match the names at the "Velocity" labels, showDisplayVectors and
    // displayVectorColors, which are all indexed 0 to 4. Angular velocity is rotated into the
    // global frame and converted from radians to degrees.
    return new Matrix[] {drone.v, drone.rotateToGlobal(drone.angularV).times(180d / Math.PI),
      drone.angularMomentum, drone.totalForce, drone.totalTorque};
  }

  /** Selects the given cube and updates all world-dependent components */
  public void setSelectedCube(Cube cube) {
    // Selecting the already selected cube, including null again, returns early and skips
    // refreshing the world-dependent components.
    if (cube == world.selectedCube) {
      return;
    }
    world.selectedCube = cube;
    for (UpdatingComponent component: worldUpdatingComponents) {
      component.update();
    }
  }

  public void removeSelectedCube() {
    // Does nothing when no cube is selected. Like the Cubes tab's Remove button, it then deselects.
    if (world.selectedCube != null) {
      world.removeCube(world.selectedCube);
      setSelectedCube(null);
    }
  }

  /**
   * Given that the mouse has been clicked at (x, y), set the cube associted
   * with this point on the screen to be the selected one.
   */
  public void selectClickedCube(int x, int y) {
    // The 0.5 offsets aim the ray through the centre of the clicked pixel rather than its corner.
    Matrix dir = getCustomRenderer().onScreenToWorld(x + 0.5, y + 0.5, 1d);
    double minDist = Double.MAX_VALUE;
    Cube minCube = null;
    for (Cube cube: world.cubes) {
      Matrix[] normals = {
        vector(-1d, 0d, 0d), vector(1d, 0d, 0d),
        vector(0d, -1d, 0d), vector(0d, 1d, 0d),
        vector(0d, 0d, -1d), vector(0d, 0d, 1d)
      };
      for (Matrix normal: normals) {
        // The face centre is the cube position moved 2.5 along the outward normal, matching the
        // 2.5 half-size checked in calculateIntersectionDistance.
        double dist = calculateIntersectionDistance(
          getCustomRenderer().eye, dir,
          cube.pos.plus(normal.times(2.5d)),
          normal);
        // dist > 0 rejects both the -1 "no hit" result and hits at the eye itself. The nearest hit
        // over all cubes wins, and when nothing is hit minCube stays null, so clicking empty space
        // deselects.
        if (dist > 0d && dist < minDist) {
          minDist = dist;
          minCube = cube;
        }
      }
    }
    setSelectedCube(minCube);
  }

  /**
   * Calculates the distance along the ray from start in direction dir to its
   * intersection with the cube face centered at middle with the given normal
   * @return Distance from start to intersection point, or -1 if no intersection
   */
  private double calculateIntersectionDistance(
      Matrix start, Matrix dir, Matrix middle, Matrix normal) {
    // Only faces whose normal has a positive component along the ray are tested, so the face found
    // lies on the far side of the cube as seen from the eye. The 1e-6 threshold also keeps the
    // division below away from zero for rays parallel to the face.
    if (dot(dir, normal) < 1e-6) {
      return -1d;
    }
    // Ray-plane intersection: t = dot(middle - start, normal) / dot(dir, normal). For example,
    // with start (0,0,0), dir (0,0,1), normal (0,0,1) and middle (0,0,10), t is 10 and the point
    // is (0,0,10).
    Matrix intersection = start.plus(dir.times(
      dot(middle.minus(start), normal) / dot(dir, normal)));

    Matrix relIntersection = intersection.minus(middle);
    for (int i = 0; i < 3; i++) {
      // Faces are 5 units wide, so a hit must lie within 2.5 of the face centre on every axis. On
      // the normal axis the offset is zero because the point lies in the face plane.
      if (abs(relIntersection.get(i, 0)) > 2.5d) {
        return -1d;
      }
    }
    // Returns the Euclidean distance rather than t, so hits stay comparable even if dir is not
    // unit length.
    return intersection.minus(start).norm2();
  }

}
