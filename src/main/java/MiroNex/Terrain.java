/*
 * Builds a level from a scene resource and serves it piece by piece as the camera moves along its
 * path. load samples the camera path into quadrilateral regions one pathStep apart. It bakes plain
 * meshes into two world-space layers, splits those layers into per-region triangle sets, and files
 * sprites, billboards, entities and pickups under every region their hero-path range touches. At
 * run time a path distance picks the region; selectObjects, reached through getObjectsAt, is the
 * only code that sets currentChunk, so it must run first in a frame or update, the getters,
 * pickBillboard and renderFrame act on the previous region. loadIntro instead loads a scene whose
 * background layers, fire frames and pp meshes are drawn by draw.
 */
package MiroNex;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;

public final class Terrain{
	public GameScreen progress;
	
	/**
	 * Path length covered by one chunk; chunk index is (int)(position / pathStep), so with 1.0 a
	 * position of 7.6 falls in chunk 7.
	 */
	private float pathStep = 1.00f;
	/**
	 * Running sum of the offsets passed to draw, used as the Y Euler angle of the pp mesh.
	 */
	private int scrollOffset;
	/**
	 * Indexed [layer][chunk]; layer 0 holds opaque triangles, layer 1 the "_t" textured ones, and
	 * an entry stays null when no triangle of that layer touches the chunk.
	 */
	private Mesh[][] meshChunks;
	/**
	 * One array per chunk, possibly empty but never null, since selectObjects, update and
	 * renderChunk read its length without a null check.
	 */
	private Follower[][] objectChunks;
	private Track[][] billboardChunks;
	private Enemy[] entities;
	private Enemy[][] entityChunks;
	private ModelPart[] pickups;
	/**
	 * Parallel to pickups: collected[i] hides pickups[i] from getPickupsAt and renderChunk; attach
	 * resets every flag to false.
	 */
	private boolean[] collected;
	/**
	 * Per chunk, indices into pickups rather than the objects, so the collected flags can be
	 * looked up; an entry is null when the chunk has no pickup.
	 */
	private int[][] chunkIndices;
	/**
	 * World positions of the "li" nodes, where draw places a fire frame.
	 */
	private float[][] firePositions;
	private Mesh[] fireMeshes;
	Hashtable meshTable = new Hashtable();
	public static Mesh particleMesh;
	private Mesh[] backgroundMeshes;
	private Mesh[] ppMeshes;
	/**
	 * fireFrame advances at most once per 70 ms in draw; lastFrameTime holds the elapsedMs value
	 * of the last advance.
	 */
	private int fireFrame = 0, lastFrameTime = 0;
	/**
	 * True after load and false after loadIntro; collectMeshes adds a "fire1" mesh at each "li"
	 * node only when it is true.
	 */
	private boolean pathMode;
	/**
	 * Set only by selectObjects; every other per-chunk method reads it as is.
	 */
	private int currentChunk = 0;
	
	public static Texture2D terrainTexture;
	
	public Terrain(GameScreen g) {
		progress = g;
	}
	
	/**
	 * Loads level geometry and splits it into chunks along the camera path.
	 * @param terraFileName scene resource
	 * @param camPath camera path
	 * @param heroPath hero path
	 */
	public final void load(String terraFileName, TrackPath camPath, TrackPath heroPath) {
		try {
			// Set before collectMeshes runs, because that step bakes fire meshes only in path
			// mode.
			pathMode = true;
			
			progress.loadProgress = 0;
			progress.showLoading(0);
			
			this.cameraPath = camPath;
			this.heroPath = heroPath;
			SceneLoader parser = new SceneLoader();
			String textureName;
			meshTable = new Hashtable();
			Hashtable meshNodes = new Hashtable();
			
			// Fills meshTable with source meshes by name and meshNodes with each node's transform,
			// [0] being the translation and [1] the rotation handed to TransformAngles.set.
			textureName = parser.loadScene(terraFileName, meshTable, meshNodes);
			
			// Sized from the parser's counts; parseMeshes fills them from index 0 upward, so
			// unused slots stay null at the end, which assignEntities and assignPickups treat as
			// the end of the list.
			entities = new Enemy[parser.markerCount];
			pickups = new ModelPart[parser.boxCount];
			collected = new boolean[parser.boxCount];
			
			Follower[] sprites = new Follower[parser.plainCount];
			Track[] billboards;
			int lightCapacity = parser.decorCount;
			
			// Built before loadingMax because the progress total depends on the region count.
			float[][][] chunkRegions = buildPathSamples();
			
			// Approximates the progress ticks to come: parseMeshes ticks every fifth node and
			// collectMeshes every tenth (3/10 of the nodes), and three passes tick once per
			// region; 100 nodes and 20 regions give 30 + 5 + 60 = 95.
			GameScreen.loadingMax = (3 * meshNodes.size()) / 10 + 5 + 3 * chunkRegions.length;
			progress.showLoading(progress.loadProgress+1);

			// The source meshes get computeKeys here, before parseMeshes reads their keyPositions
			// and altPositions.
			loadTexture(textureName);
			setupParticles();
			resetMeshes(meshTable);
			progress.showLoading(progress.loadProgress+1);

			// process scene graph
			billboards = parseMeshes(meshNodes, entities, pickups, sprites, lightCapacity);
			System.gc();
			progress.showLoading(progress.loadProgress+1);
			
			// Bakes every remaining plain node into the opaque and textured layers and removes the
			// baked nodes from meshNodes.
			Mesh[] chunkMeshes = collectMeshes(meshNodes, true);
			
			// No later step looks up source meshes, so the table is released to free memory before
			// the chunk split allocates.
			meshTable = null;
			System.gc();
			progress.showLoading(progress.loadProgress+1);
			
			meshChunks = splitIntoChunks(chunkMeshes, chunkRegions);
			System.gc();
			progress.showLoading(progress.loadProgress+1);
			
			objectChunks = assignSprites(chunkRegions, sprites);
			System.gc();
			progress.showLoading(progress.loadProgress+1);
			
			billboardChunks = assignBillboards(chunkRegions, billboards);
			System.gc();
			progress.showLoading(progress.loadProgress+1);

			entityChunks = assignEntities(chunkRegions);
			// entityChunks now holds the only references to the entities.
			entities = null;
			System.gc();
			progress.showLoading(GameScreen.loadingMax);

			chunkIndices = assignPickups(chunkRegions);
			progress.showLoading(GameScreen.loadingMax+1);
			
			System.gc();

		} catch (Exception e) {
			// Any failure is logged and load returns early; fields assigned after the failing step
			// keep their previous values.
			ErrorLog.getInstance().log("Error loading terra. " + e.getMessage());
		}
	}
	
	private void setupParticles() {
		// Slots stay null for any name missing from the scene: p_small goes to 0, p_big to 1,
		// p_100 to 2, p_300 to 3; particleMesh ends up as the last one found.
		ParticleEmitter.templates = new Mesh[4];
		
		if (meshTable.containsKey("p_big")) {
			particleMesh = (Mesh) meshTable.get("p_big");
			particleMesh.renderMode = 1;
			particleMesh.anchor = new TransformAngles();
			ParticleEmitter.templates[1] = particleMesh;
		}
		if (meshTable.containsKey("p_small")) {
			particleMesh = (Mesh) meshTable.get("p_small");
			particleMesh.renderMode = 1;
			particleMesh.anchor = new TransformAngles();
			ParticleEmitter.templates[0] = particleMesh;
		}
		if (meshTable.containsKey("p_100")) {
			particleMesh = (Mesh) meshTable.get("p_100");
			particleMesh.renderMode = 0;
			particleMesh.anchor = new TransformAngles();
			ParticleEmitter.templates[2] = particleMesh;
		}
		if (meshTable.containsKey("p_300")) {
			particleMesh = (Mesh) meshTable.get("p_300");
			particleMesh.renderMode = 0;
			particleMesh.anchor = new TransformAngles();
			ParticleEmitter.templates[3] = particleMesh;
		}
		if (meshTable.containsKey("sky")) {
			GameScreen.sky = (Mesh) meshTable.get("sky");
			GameScreen.sky.renderMode = 0;
			GameScreen.sky.anchor = new TransformAngles();
			// The sky is built with true, while the fire frames below use false.
			GameScreen.sky.build(true);
		}

		// Three frames "fire1" to "fire3" in slots 0 to 2; draw cycles through them and skips a
		// null slot.
		fireMeshes = new Mesh[3];
		for (int i = 1; i < 4; i++) {
			if (meshTable.containsKey("fire" + String.valueOf(i))) {
				fireMeshes[i-1] = (Mesh) meshTable.get("fire" + String.valueOf(i));
				fireMeshes[i-1].renderMode = 0;
				fireMeshes[i-1].anchor = new TransformAngles();
				fireMeshes[i-1].build(false);
			}
		}
	}
	
	/**
	 * Also clears the static particleMesh and terrainTexture, which affects any other code still
	 * reading them.
	 */
	public final void release() {
		progress = null;
		heroPath = null;
		cameraPath = null;
		meshChunks = null;
		objectChunks = null;
		billboardChunks = null;
		entities = null;
		entityChunks = null;
		pickups = null;
		collected = null;
		chunkIndices = null;
		firePositions = null;
		fireMeshes = null;
		meshTable = null;
		backgroundMeshes = null;
		ppMeshes = null;
		particleMesh = null;
		terrainTexture = null;
	}
	
	/**
	 * Loads a scene without a camera path, so no chunks are built; only backgroundMeshes,
	 * fireMeshes, ppMeshes and firePositions are set for draw.
	 */
	public final void loadIntro(String terraFileName) {
		try {
			pathMode = false;
			String textureName;
			SceneLoader parser = new SceneLoader();
			
			meshTable = new Hashtable();
			Hashtable meshNodes = new Hashtable();
			textureName = parser.loadScene(terraFileName, meshTable, meshNodes);
			loadTexture(textureName);
			
			// Eleven slots filled from "pp1" to "pp10" at indices 1 to 10, so slot 0 is always
			// null and draw can index frame + 1 up to 10.
			ppMeshes = new Mesh[11];
			for (int i = 1; i < 11; i++) {
				String name = "pp" + String.valueOf(i);
				if (meshTable.containsKey(name)) {
					ppMeshes[i] = (Mesh) meshTable.get(name);
					ppMeshes[i].renderMode = 2;
					ppMeshes[i].anchor = new TransformAngles();
					ppMeshes[i].anchor.setTranslation(new float[] {0f, 0f, 0f});
					ppMeshes[i].build(true);
				}
			}
			// fires
			fireMeshes = new Mesh[5];
			for (int i = 1; i <= fireMeshes.length; i++) {
				if (meshTable.containsKey("fire" + String.valueOf(i))) {
					fireMeshes[i-1] = (Mesh) meshTable.get("fire" + String.valueOf(i));
					fireMeshes[i-1].renderMode = 0;
					fireMeshes[i-1].anchor = new TransformAngles();
					fireMeshes[i-1].build(true);
				}
			}
			
			// Called without progress ticks; the two merged layers are drawn whole instead of
			// being split into chunks, hence the build calls below.
			backgroundMeshes = collectMeshes(meshNodes, false);
			if (backgroundMeshes[0] != null)
				backgroundMeshes[0].build(true);
			if (backgroundMeshes[1] != null)
				backgroundMeshes[1].build(true);
			meshTable = null;
			System.gc();

		} catch (Exception e) {
			ErrorLog.getInstance().log("Error loading terra. " + e.getMessage());
		}
	}
	
	/**
	 * Rebinds the game and resets the sprites and entities of all chunks.
	 */
	public final void attach(GameScreen g) {
		// Resets state so a loaded level can be played again: a fresh collected array shows every
		// pickup again, and progress ticks once per chunk.
		progress = g;
		collected = new boolean[pickups.length];

		GameScreen.loadingMax = objectChunks.length;
		progress.loadProgress = 0;
		for (int chunkInd = 0; chunkInd < objectChunks.length; chunkInd++) {
			progress.showLoading(progress.loadProgress+1);		
			if (objectChunks[chunkInd] != null) {
				// Only sprites in mode 1 are reloaded; others keep their state.
				for (int sI = 0; sI < objectChunks[chunkInd].length; sI++)
					if (objectChunks[chunkInd][sI] != null && objectChunks[chunkInd][sI].mode == 1)
						objectChunks[chunkInd][sI].reload();
				// entityChunks is checked only inside a non-null objectChunks entry; both have one
				// entry per region.
				if (entityChunks[chunkInd] != null) {
					for (int eI = 0; eI < entityChunks[chunkInd].length; eI++) {
						if (entityChunks[chunkInd][eI] != null)
							entityChunks[chunkInd][eI].parseSpec(entityChunks[chunkInd][eI].name);
					}
				}
			}
		}
	}
	
	/**
	 * Loader.load's first object is taken as the image; an IOException is rethrown as a plain
	 * Exception so load's handler logs it.
	 */
	private static void loadTexture(String textureName) throws Exception {
		try {
			terrainTexture = new Texture2D((Image2D) Loader.load(textureName)[0]);
		} catch (IOException e) {
			throw new Exception("texture load error");
		}
	}
	
	/**
	 * The camera path decides the chunk regions; the hero path is the track whose distances give
	 * every object its range.
	 */
	private TrackPath cameraPath, heroPath;
	
	/**
	 * Returns array containing regions sampling camera path.
	 * @return an array of frustum coordinate vectors
	 */
	private float[][][] buildPathSamples() {
		// Each step takes frames at i*pathStep and (i+1)*pathStep and joins two corners of the
		// frustum at the start with two of the frustum at the end into one region polygon.
		Vector frustumSet = new Vector();
		float[] nearTurn = Geometry.makeVector(0, 12.0f, 0);
		float[] farTurn = Geometry.makeVector(0, -12, 0);
		for (int i = 0; true; i++) {
			float[][] tf = cameraPath.getFrameAtDistance(i * pathStep);
			float[][] tf2 = cameraPath.getFrameAtDistance((i+1) * pathStep);
			// The near end is turned by 12 degrees and the far end by -12 degrees about Y, so the
			// view covers the camera's turn.
			float[] nearRotation = Geometry.offsetAlong(nearTurn, tf[1]);
			float[] farRotation = Geometry.offsetAlong(farTurn, tf2[1]);
			// 65 + 5 gives a 70 field of view with near 0.01 and far 31.9, so each region reaches
			// well ahead of its own pathStep of path.
			float[][] vFrontSide = Geometry.buildFrustum(tf[0], nearRotation, 65.0f + 5.0f, 0.01f, 31.9f);
			float[][] vBackSide = Geometry.buildFrustum(tf2[0], farRotation, 65.0f + 5.0f, 0.01f, 31.9f);
			frustumSet.addElement(new float[][] {vFrontSide[0], vFrontSide[1], vBackSide[2], vBackSide[3]});

			// The loop runs at least once and stops after the first step whose end passes the path
			// length; a length of 10.5 with step 1 gives steps 0 to 10, eleven regions.
			if ((i + 1) * pathStep > cameraPath.length)
				break;
		}
		float[][][] regions = new float[frustumSet.size()][][];
		frustumSet.copyInto(regions);
		return regions;
	}
	
	/**
	 * Returns {opaque, textured} merged in world space; each merged node is removed from
	 * meshNodes, while sprites and "cp" nodes stay.
	 */
	private Mesh[] collectMeshes(Hashtable meshNodes, boolean countEnabled) throws Exception {
		Mesh[] complex = new Mesh[2];	// 0 - opaque polys, 1 - textured polys
		// Sized to the node count so every "li" node fits; trimmed to lightCount at the end.
		float[][] lightPositions = new float[meshNodes.size()][];
		int lightCount = 0, countStart = 0;
		for (Enumeration keys = meshNodes.keys(); keys.hasMoreElements();) {
			if (countEnabled) {
				countStart++;
				if (countStart % 10 == 0)
					progress.showLoading(progress.loadProgress+1);
			}
			String name = (String) keys.nextElement();
			if (meshNodes.get(name) == null)
				continue;
			float[][] worldTransform = (float[][])meshNodes.get(name);
			if (name.startsWith("cp"))
				continue;
			int mtlIndex = 0;
			// Recorded before the isPlainMesh check, so a light position is kept even for a node
			// that is skipped as a sprite.
			if (name.startsWith("li"))
				lightPositions[lightCount++] = ((float[][])meshNodes.get(name))[0];
			try {
				// check if mesh is partially textured
				if (name.indexOf("_t") != -1)
					mtlIndex = 1;
				if (!isPlainMesh(name))
					continue;	// skip sprites
				TransformAngles sn = new TransformAngles();
				sn.set(worldTransform[0], worldTransform[1]);
				Mesh adj = buildMesh(name, sn);
				if (complex[mtlIndex] == null)
					complex[mtlIndex] = adj;
				else
					complex[mtlIndex] = mergeMeshes(complex[mtlIndex], adj);
				// In path mode each "li" node also adds a "fire1" copy at the same transform to
				// the textured layer.
				if (pathMode && name.startsWith("li")) {
					adj = buildMesh("fire1", sn);
					if (complex[1] == null)
						complex[1] = adj;
					else
						complex[1] = mergeMeshes(complex[1], adj);
				}
				meshNodes.remove(name);
			} catch (Exception e) {
				// Any failure while building or merging, such as a missing source mesh, is
				// reported with this one message.
				throw new Exception("Error joining two meshes");
			}
		}
		// setup drawing
		if (complex[0] != null)
			complex[0].renderMode = 2;
		if (complex[1] != null)
			complex[1].renderMode = 0;
		float[][] lightPosReal = new float[lightCount][3];
		// Copies the row references, so lightPosReal ends up holding the same arrays as
		// lightPositions.
		System.arraycopy(lightPositions, 0, lightPosReal, 0, lightCount);
		// In load, parseMeshes has already set firePositions from the same nodes; it is replaced
		// only when missing or shorter, e.g. 4 lights there and 4 here keep the first array.
		if (firePositions == null || firePositions.length < lightCount) {
			firePositions = lightPosReal;
		}
		return complex;
	}
	
	/**
	 * Takes a model, and returns a new model whose vertices are transformed according to node transform.
	 * @param name corresponding name in meshTable, can reference a source mesh with the _c suffix
	 * @param node transform to apply
	 * @return newly allocated mesh, identical to source except for transform
	 */
	private Mesh buildMesh(String name, TransformAngles node) throws Exception {
		// Builds a new mesh whose vertices are baked to world space through the node transform;
		// the source mesh is not modified.
		Mesh source = findSourceMesh(name);
		Mesh adj = new Mesh();
		adj.name = name;
		adj.anchor = new TransformAngles();
		adj.anchor.set(node.getTranslation(), node.getQuaternion());
		Transform t = adj.anchor.getTransform();
		short[] coords = source.getVertices();
		adj.allocVertices(source.getVertices().length);
		// Vertices are stored as shorts scaled by fixedPointScale. They are unscaled for the
		// transform and rescaled afterwards, so transformed coordinates must still fit in a short.
		for (int ai = 0; ai < coords.length/3; ai++) {
			float[] res = new float[] {
					(float)coords[3*ai]/GameScreen.fixedPointScale, (float)coords[3*ai + 1]/GameScreen.fixedPointScale, (float)coords[3*ai + 2]/GameScreen.fixedPointScale, 1
			};
			t.transform(res);
			adj.setVertex(ai, (short)(res[0]*GameScreen.fixedPointScale), (short)(res[1]*GameScreen.fixedPointScale), (short)(res[2]*GameScreen.fixedPointScale));
		}
		// Texture coordinates and indices are passed straight from the source, since only
		// positions change.
		adj.setTexCoords(source.getTexCoords());
		adj.setIndices(source.getIndices());
		return adj;
	}
	
	/**
	 * Concatenates texture coordinates, vertices and indices with a's data first and b's after;
	 * the result takes a's name.
	 */
	private static Mesh mergeMeshes(Mesh a, Mesh b) {
		Mesh merged = new Mesh();
		merged.allocIndices(a.getIndices().length + b.getIndices().length);
		merged.allocTexCoords(a.getTexCoords().length + b.getTexCoords().length);
		merged.allocVertices(a.getVertices().length + b.getVertices().length);
		merged.name = a.name;
		System.arraycopy(a.getTexCoords(), 0, merged.getTexCoords(), 0, a.getTexCoords().length);
		System.arraycopy(b.getTexCoords(), 0, merged.getTexCoords(), a.getTexCoords().length, b.getTexCoords().length);
		System.arraycopy(a.getVertices(), 0, merged.getVertices(), 0, a.getVertices().length);
		System.arraycopy(b.getVertices(), 0, merged.getVertices(), a.getVertices().length, b.getVertices().length);
		System.arraycopy(a.getIndices(), 0, merged.getIndices(), 0, a.getIndices().length);
		// b's indices are raised by a's index count before they are stored after a's.
		int incr = a.getIndices().length;
		int[] mem = b.getIndices();
		for (int i = 0; i < mem.length; i++)
			merged.setIndex(i + incr, mem[i] + incr);
		return merged;
	}
	
	/**
	 * Subdivides the set of world-space meshes into subsets according to path geometry.
	 * @param meshes world-space meshes
	 * @param regions list of frustum boundaries
	 * @return per layer and region, the triangles having a vertex within the region
	 */
	private Mesh[][] splitIntoChunks(Mesh[] meshes, float[][][] regions) throws Exception {
		// Result is [layer][region]; a triangle is taken when any of its three vertices lies
		// inside the region in the x-z plane, so a triangle crossing a boundary lands in several
		// chunks.
		Mesh[][] matrix = new Mesh[meshes.length][regions.length];
		// The buffer holds 600 triangle numbers and filling it throws, so a layer can keep at most
		// 599 triangles per chunk.
		final int maxTris = 600;
		
		for (int ti = 0; ti < regions.length; ti++) {
			progress.showLoading(progress.loadProgress+1);
			// collect the triangles of each layer that touch the region
			for (int mi = 0; mi < meshes.length; mi++) {
				Mesh complexInput = meshes[mi];
				if (complexInput == null)
					continue;
				int[] indices = complexInput.getIndices();
				short[] vertices = complexInput.getVertices();
				int[] tmp = new int[maxTris];
				int bufferPos = 0;
				int numTri = indices.length / 3;
				for (int tri = 0; tri < numTri; tri++) {
					for (int cs = 0; cs < 3; cs++) {
						int vertexIndex = indices[tri*3 + cs];
						short vertex[] = new short[2];
						// Y is ignored: x and z (offsets 0 and 2) are scaled back to world units
						// and tested against the 2D region.
						vertex[0] = vertices[3*vertexIndex];
						vertex[1] = vertices[3*vertexIndex + 2];
						if (Geometry.pointInPolygon(new float[] {(float)vertex[0] / GameScreen.fixedPointScale, (float)vertex[1] / GameScreen.fixedPointScale}, regions[ti])) {
							tmp[bufferPos] = tri;
							bufferPos++;
							if (bufferPos == maxTris) {
								throw new Exception("Max triangle amount per chunk has been exceeded. Camera path length " + 
										String.valueOf(ti * pathStep) + ". Layer num: " + String.valueOf(mi));
							}
							break;	// triangle taken, check next
						}
					}
				}
				// chunk is empty
				if (bufferPos == 0)
					continue;
				int[] triSelect = new int[bufferPos];
				System.arraycopy(tmp, 0, triSelect, 0, bufferPos);
				Mesh[] result = new Mesh[1];
				// splitTriangles receives the chosen triangle numbers and returns the new mesh in
				// result[0].
				complexInput.splitTriangles(triSelect, result);
				matrix[mi][ti] = result[0];
			}
		}
		return matrix;
	}
	
	/**
	 * @return matrix of sprites grouped per frustum
	 */
	private Follower[][] assignSprites(float[][][] frustaArray, Follower[] inputSprites) {
		// Each region gets an array, empty when nothing matches; a sprite is filed wherever either
		// end of its hero-path range maps inside the region, so it can sit in several chunks.
		Follower[][] matrix = new Follower[frustaArray.length][];
		
		for (int farr = 0; farr < frustaArray.length; farr++) {
			progress.showLoading(progress.loadProgress+1);
			int subsetSize = 0;
			Vector vec = new Vector();
			float[][] frustum = frustaArray[farr];
			for (int sprite = 0; sprite < inputSprites.length; sprite++) {
				// parseMeshes leaves a slot empty for each sprite that misses the hero path.
				if (inputSprites[sprite] == null)
					continue;
				for (int range = 0; range < 2; range++) {
					float[][] frame = heroPath.getFrameAtDistance(inputSprites[sprite].getRange()[range]);
					if (inputSprites[sprite].mode != 2 && Geometry.pointInPolygon(new float[] {frame[0][0], frame[0][2]}, frustum)) {
						vec.addElement(inputSprites[sprite]);
						subsetSize++;
						break;
					} else if (inputSprites[sprite].mode == 2) {
						float[][] frame1 = heroPath.getFrameAtDistance(inputSprites[sprite].getRange()[range] - inputSprites[sprite].spread);
						if (Geometry.pointInPolygon(new float[] {frame1[0][0], frame1[0][2]}, frustum)) {
							vec.addElement(inputSprites[sprite]);
							subsetSize++;
							break;
						} else {
							float[][] frame2 = heroPath.getFrameAtDistance(inputSprites[sprite].getRange()[range] + inputSprites[sprite].spread);
							if (Geometry.pointInPolygon(new float[] {frame2[0][0], frame2[0][2]}, frustum)) {
								vec.addElement(inputSprites[sprite]);
								subsetSize++;
								break;
							}
						}
					}
				}
			}
			matrix[farr] = new Follower[subsetSize];
			vec.copyInto(matrix[farr]);
		}
		return matrix;
	}
	
	/**
	 * @return matrix of billboards grouped per frustum
	 */
	private Track[][] assignBillboards(float[][][] frustaArray, Track[] inputSprites) {
		// Same test as assignSprites but on the billboard's keys interval and with no mode 2 case;
		// the input comes from a Vector and has no null entries.
		Track[][] matrix = new Track[frustaArray.length][];
		
		for (int farr = 0; farr < frustaArray.length; farr++) {
			progress.showLoading(progress.loadProgress+1);
			int subsetSize = 0;
			Vector vec = new Vector();
			float[][] frustum = frustaArray[farr];
			for (int sprite = 0; sprite < inputSprites.length; sprite++) {
				for (int range = 0; range < 2; range++) {
					float[][] frame = heroPath.getFrameAtDistance(inputSprites[sprite].keys[range]);
					if (Geometry.pointInPolygon(new float[] {frame[0][0], frame[0][2]}, frustum)) {
						vec.addElement(inputSprites[sprite]);
						subsetSize++;
						break;
					}
				}
			}
			matrix[farr] = new Track[subsetSize];
			vec.copyInto(matrix[farr]);
		}
		return matrix;
	}

	/**
	 * Same per-region test as assignSprites; each region gets an array, empty when nothing
	 * matches.
	 */
	private Enemy[][] assignEntities(float[][][] regions) {
		Enemy[][] chunks = new Enemy[regions.length][];
		
		for (int ai = 0; ai < regions.length; ai++) {
			Vector interiorItems = new Vector();
			float[][] poly = regions[ai];
			for (int ii = 0; ii < entities.length; ii++) {
				// parseMeshes fills entities contiguously, so the first null marks the end.
				if (entities[ii] == null)
					break;
				for (int boundsPoint = 0; boundsPoint < 2; boundsPoint++) {
					float[][] frame = heroPath.getFrameAtDistance(entities[ii].getRange()[boundsPoint]);
					if (entities[ii].mode != 2 && Geometry.pointInPolygon(new float[] {frame[0][0], frame[0][2]}, poly)) {
						interiorItems.addElement(entities[ii]);
						break;
					} else if (entities[ii].mode == 2) {
						float[][] frame1 = heroPath.getFrameAtDistance(entities[ii].getRange()[boundsPoint] - entities[ii].spread);
						if (Geometry.pointInPolygon(new float[] {frame1[0][0], frame1[0][2]}, poly)) {
							interiorItems.addElement(entities[ii]);
							break;
						} else {
							float[][] frame2 = heroPath.getFrameAtDistance(entities[ii].getRange()[boundsPoint] + entities[ii].spread);
							if (Geometry.pointInPolygon(new float[] {frame2[0][0], frame2[0][2]}, poly)) {
								interiorItems.addElement(entities[ii]);
								break;
							}
						}
					}
				}
			}
			chunks[ai] = new Enemy[interiorItems.size()];
			interiorItems.copyInto(chunks[ai]);
		}
		return chunks;
	}
	
	/**
	 * Same test as assignEntities but stores pickup indices, so a chunk's entries point back into
	 * pickups and collected.
	 */
	private int[][] assignPickups(float[][][] regions) {
		int[][] chunks = new int[regions.length][];
		
		for (int ai = 0; ai < regions.length; ai++) {
			Vector interiorItems = new Vector();
			float[][] poly = regions[ai];
			for (int ii = 0; ii < pickups.length; ii++) {
				if (pickups[ii] == null)
					break;
				for (int boundsPoint = 0; boundsPoint < 2; boundsPoint++) {
					float[][] frame = heroPath.getFrameAtDistance(pickups[ii].getRange()[boundsPoint]);
					if (pickups[ii].mode != 2 && Geometry.pointInPolygon(new float[] {frame[0][0], frame[0][2]}, poly)) {
						interiorItems.addElement(new Integer(ii));
						break;
					} else if (pickups[ii].mode == 2) {
						float[][] frame1 = heroPath.getFrameAtDistance(pickups[ii].getRange()[boundsPoint] - pickups[ii].spread);
						if (Geometry.pointInPolygon(new float[] {frame1[0][0], frame1[0][2]}, poly)) {
							interiorItems.addElement(new Integer(ii));
							break;
						} else {
							float[][] frame2 = heroPath.getFrameAtDistance(pickups[ii].getRange()[boundsPoint] + pickups[ii].spread);
							if (Geometry.pointInPolygon(new float[] {frame2[0][0], frame2[0][2]}, poly)) {
								interiorItems.addElement(new Integer(ii));
								break;
							}
						}
					}
				}
			}
			// A region with no pickup keeps a null entry, which every reader checks before
			// indexing.
			if (interiorItems.size() > 0) {
				chunks[ai] = new int[interiorItems.size()];
				for (int cI = 0; cI < interiorItems.size(); cI++)
					chunks[ai][cI] = ((Integer)interiorItems.elementAt(cI)).intValue();
			}	// else null array retained
		}
		return chunks;
	}
	
	/**
	 * Given a scene with trigger markers and other level options, determines the corresponding game logic objects based on naming convention of nodes.
	 * @param meshNodes binding of mesh names to origin transforms
	 * @param entities array to hold parsed markers
	 * @param pickups array to hold parsed pickups
	 * @param sprites array to hold parsed static sprites
	 * @param lightCapacity capacity for light positions
	 * @return array of parsed billboards
	 */
	private Track[] parseMeshes(Hashtable meshNodes, Enemy[] entities, ModelPart[] pickups, Follower[] sprites, int lightCapacity) throws Exception {
		// Walks every node once, recording "li" positions and turning nodes with key data into
		// entities, pickups, sprites or billboards by name; mi only drives a progress tick every
		// fifth node.
		int entityIndex = 0, pickupIndex = 0, spriteIndex = 0, numLights = 0, mi = 0;
		// light positions
		float[][] lightPositions = new float[lightCapacity][];
		Vector quadSet = new Vector();

		for (Enumeration allMeshes = meshNodes.keys(); allMeshes.hasMoreElements();) {
			mi++;
			if (mi % 5 == 0)
				progress.showLoading(progress.loadProgress+1);
			String meshName = (String)allMeshes.nextElement();
			Mesh meshInfo;
			// A name without "_c" and no source mesh returns null and is skipped; a "_c" name with
			// no base throws.
			if ((meshInfo = findSourceMesh(meshName)) == null)
				continue;
			if (meshName.startsWith("li")) {
				lightPositions[numLights] = ((float[][])meshNodes.get(meshName))[0];
				numLights++;
			}
			// Only nodes whose source has key positions become objects; the rest are left for
			// collectMeshes.
			if (meshInfo.keyPositions == null && meshInfo.altPositions == null)
				continue;	// no key positions, skip
			Mesh mesh = new Mesh();
			mesh.name = meshName;
			float[][] nodeTr = (float[][])meshNodes.get(meshName);
			mesh.anchor = new TransformAngles();
			// The builders below rewrite mesh.keyPositions in place into world space, using this
			// anchor.
			mesh.anchor.set(nodeTr[0], nodeTr[1]);
			mesh.keyPositions = Mesh.copyKeys(meshInfo.keyPositions);
			mesh.altPositions = Mesh.copyKeys(meshInfo.altPositions);
			Enemy entity;
			Follower sprite;
			if (meshName.startsWith("en")) {
				if ((entity = buildEntity(mesh)) == null)
					throw new Exception("Mesh " + meshName + " has no intersection with hero path");
				entities[entityIndex] = entity;
				entityIndex++;
				// Entities with mode 0 and kind other than 0 or 6 stay in meshNodes, so their
				// geometry is also baked as static terrain.
				if (entity.mode != 0 || entity.kind == 0 || entity.kind == 6)
					meshNodes.remove(meshName);
			} else if (mesh.name.startsWith("bo") || mesh.name.startsWith("he") || mesh.name.startsWith("kd")) {
				ModelPart floater;
				if ((floater = buildPickup(mesh)) == null)
					throw new Exception("Mesh " + meshName + " has no intersection with hero path");
				pickups[pickupIndex] = floater;
				pickupIndex++;
				meshNodes.remove(meshName);
			} else if (!isPlainMesh(mesh.name)) {
				// sprite
				if ((sprite = buildSprite(mesh)) == null)
					continue;
				sprites[spriteIndex] = sprite;
				spriteIndex++;
			} else {
				Track bb = buildBillboard(mesh);
				if (bb == null)
					continue;
				quadSet.addElement(bb);
			}
		}
		// Trimmed to the lights actually found; the rows are the same arrays held by
		// lightPositions.
		firePositions = new float[numLights][3];
		System.arraycopy(lightPositions, 0, firePositions, 0, numLights);
		Track[] billboards = new Track[quadSet.size()];
		quadSet.copyInto(billboards);
		return billboards;
	}
	
	/**
	 * Recomputes the key data of every mesh in the table.
	 */
	private static void resetMeshes(Hashtable meshTable) {
		for (Enumeration vals = meshTable.elements(); vals.hasMoreElements();)
			((Mesh) vals.nextElement()).computeKeys();
	}

	/**
	 * Constructs a sprite object from a mesh. The spec of the sprite is determined by the mesh name while the track is the hero path.
	 * @param mesh data about the sprite
	 * @return constructed object, or null if it does not intersect the hero path
	 */
	private Follower buildSprite(Mesh mesh) throws Exception {
		// Offsets and spans come from the local key positions, because transformPoints moves them
		// to world space only afterwards.
		Follower sprite = new Follower();
		float[][] keyPos;
		float[][] altPos;
		keyPos = mesh.keyPositions;
		altPos = mesh.altPositions;
		sprite.topOffset = minY(keyPos);
		sprite.bottomOffset = minY(altPos);		
		// parseMeshes calls this only for non-plain names, so from there this branch always runs
		// and the sprite renders its own mesh with the source geometry.
		if (!isPlainMesh(mesh.name) || mesh.name.startsWith("en")) {
			sprite.center = heroPath.snapToTrack(mesh.anchor.getTranslation());
			sprite.target = mesh;
			copyAppearance(sprite.target);
			if (mesh.name.indexOf("_t") != -1)
				sprite.target.renderMode = 0;
			sprite.target.build(true);
		}
		// Names containing "asc" or "desc" get a height span and a rate from computeAngle,
		// computed on the still-local keys.
		if (mesh.name.indexOf("asc") != -1 || mesh.name.indexOf("desc") != -1) {
			sprite.topSpan = heightRange(keyPos);
			sprite.bottomSpan = heightRange(altPos);
			sprite.rate = computeAngle(mesh, sprite.topSpan);
		}
		transformPoints(keyPos, mesh.anchor);
		sprite.initialValue = mesh.anchor.getTranslation()[1];
		sprite.track = heroPath;
		float[][] polygon = projectToGround(mesh, keyPos);
		sprite.origin = new float[2];
		// intersectPolygon fills the two origin values; a false result means the ground outline
		// misses the hero path and no sprite is made.
		boolean intersects = heroPath.intersectPolygon(polygon, sprite.origin);
		if (!intersects)
			return null;
		sprite.parseSpec(mesh.name);
		return sprite;
	}

	/**
	 * Constructs a billboard object from a mesh. The spec of the billboard is determined by the mesh name.
	 * @param mesh data about the billboard
	 * @return constructed object, or null if it does not intersect the hero path
	 */
	private Track buildBillboard(Mesh mesh) throws Exception {
		// Same steps as buildSprite without a render mesh; keys receives two hero-path distances
		// that selectObjects and pickBillboard use as the interval [keys[0], keys[1]).
		Track sprite = new Track();
		float[][] keyPos = mesh.keyPositions;
		float[][] altPos = mesh.altPositions;
		sprite.topOffset = minY(keyPos);
		sprite.bottomOffset = minY(altPos);
		if (mesh.name.indexOf("asc") != -1 || mesh.name.indexOf("desc") != -1) {
			sprite.topSpan = heightRange(keyPos);
			sprite.bottomSpan = heightRange(altPos);
			sprite.speed = computeAngle(mesh, sprite.topSpan);
		}
		transformPoints(keyPos, mesh.anchor);
		sprite.base = mesh.anchor.getTranslation()[1];
		float[][] polygon = projectToGround(mesh, keyPos);
		sprite.keys = new float[2];
		boolean intersects = heroPath.intersectPolygon(polygon, sprite.keys);
		if (!intersects)
			return null;
		sprite.setFromName(mesh.name);
		return sprite;
	}

	/**
	 * Returns Float.MAX_VALUE for an empty array.
	 */
	private static float minY(float[][] keyPos) {
		float minY = Float.MAX_VALUE;
		for (int yy = 0; yy < keyPos.length; yy++)
			minY = Math.min(minY, keyPos[yy][1]);
		return minY;
	}

	/**
	 * plane is the X extent of the key positions and keyDelta the height; the ratio plane /
	 * hypotenuse goes through arcSin and is scaled by 360/6.28, e.g. a width of 3 and height of 4
	 * give a ratio of 0.6.
	 */
	private static float computeAngle(Mesh mesh, float keyDelta) {
		float angle, xmax = -Float.MAX_VALUE, xmin = Float.MAX_VALUE, plane;
		for (int key = 0; key < mesh.keyPositions.length; key++) {
			xmax = Math.max(xmax, mesh.keyPositions[key][0]);
			xmin = Math.min(xmin, mesh.keyPositions[key][0]);
		}
		plane = xmax - xmin;
		// When both width and height are 0 the ratio is 0/0, which yields NaN.
		angle = (float) (Geometry.arcSin(plane / (float)Math.sqrt(keyDelta * keyDelta + plane * plane)) * 360f / 6.28);
		return angle;
	}

	/**
	 * Does the same as <code>buildSprite</code> but supports additional entity info.
	 */
	private Enemy buildEntity(Mesh mesh) throws Exception {
		Enemy entity = new Enemy();
		float[][] keyPos;
		float[][] altPos;
		keyPos = mesh.keyPositions;
		altPos = mesh.altPositions;
		entity.topOffset = minY(keyPos);
		entity.bottomOffset = minY(altPos);		
		transformPoints(keyPos, mesh.anchor);
		if (!isPlainMesh(mesh.name)) {
			entity.center = heroPath.snapToTrack(mesh.anchor.getTranslation());
			entity.target = mesh;
			copyAppearance(entity.target);
			if (mesh.name.indexOf("_t") != -1)
				entity.target.renderMode = 0;
			entity.target.build(true);
		}
		// The entity keeps the node transform itself as its root node.
		entity.rootNode = mesh.anchor;
		entity.initialValue = mesh.anchor.getTranslation()[1];
		entity.track = heroPath;
		float[][] polygon = projectToGround(mesh, keyPos);
		entity.origin = new float[2];
		boolean intersects = heroPath.intersectPolygon(polygon, entity.origin);
		if (!intersects)
			return null;
		entity.parseSpec(mesh.name);
		return entity;
	}

	/**
	 * Same as <code>buildSprite</code> but for pickup items.
	 */
	private ModelPart buildPickup(Mesh mesh) throws Exception {
		ModelPart floater = new ModelPart();
		float[][] keyPos;
		float[][] altPos;
		keyPos = mesh.keyPositions;
		altPos = mesh.altPositions;
		floater.topOffset = minY(keyPos);
		floater.bottomOffset = minY(altPos);		
		transformPoints(keyPos, mesh.anchor);
		if (!isPlainMesh(mesh.name)) {
			floater.center = heroPath.snapToTrack(mesh.anchor.getTranslation());
			floater.target = mesh;
			copyAppearance(floater.target);
			if (mesh.name.indexOf("_t") != -1)
				floater.target.renderMode = 0;
			floater.target.build(true);
		}
		floater.initialValue = mesh.anchor.getTranslation()[1];
		floater.track = heroPath;
		float[][] polygon = projectToGround(mesh, keyPos);
		floater.origin = new float[2];
		boolean intersects = heroPath.intersectPolygon(polygon, floater.origin);
		if (!intersects)
			return null;
		floater.parseSpec(mesh.name);
		return floater;
	}

	/**
	 * Drops Y to give x-z points, then orders them by sortByDistance around the anchor's x-z
	 * position before the path intersection test.
	 */
	private float[][] projectToGround(Mesh mesh, float[][] nodes) {
		float[][] proj2D = new float[nodes.length][];
		for (int i = 0; i < nodes.length; i++)
			proj2D[i] = new float[] {nodes[i][0], nodes[i][2]};
		sortByDistance(proj2D, new float[] {mesh.anchor.getTranslation()[0], mesh.anchor.getTranslation()[2]});
		return proj2D;
	}

	/**
	 * Returns max minus min Y of the key positions.
	 */
	private static float heightRange(float[][] keyPos) {
		float ymax = -Float.MAX_VALUE, ymin = Float.MAX_VALUE;
		for (int key = 0; key < keyPos.length; key++) {
			ymax = Math.max(ymax, keyPos[key][1]);
			ymin = Math.min(ymin, keyPos[key][1]);
		}
		return ymax - ymin;
	}

	/**
	 * Rewrites the points in place; w = 1 makes the transform apply its translation.
	 */
	private static void transformPoints(float[][] nodes, TransformAngles anchor) {
		Transform t = anchor.getTransform();
		for (int ai = 0; ai < nodes.length; ai++) {
			float[] res = new float[] {
					nodes[ai][0], nodes[ai][1], nodes[ai][2], 1
			};
			t.transform(res);
			nodes[ai][0] = res[0];
			nodes[ai][1] = res[1];
			nodes[ai][2] = res[2];
		}
	}
	
	/**
	 * Finds mesh's source in the global list of meshes.
	 */
	private Mesh findSourceMesh(String name) throws Exception {
		Mesh adj = null;
		// A "_c" name uses the mesh named by everything before its first "_c", e.g. "rock_c2" uses
		// "rock"; only that case throws when the source is missing.
		if (name.indexOf("_c") == -1)
			adj = (Mesh) meshTable.get(name);
		else {
			int off = name.substring(0, name.indexOf("_c")).length();
			String baseName = name.substring(0, off);
			adj = (Mesh) meshTable.get(baseName);
			if (adj == null)
				throw new Exception("Mesh " + name + " has no source mesh.");
		}
		return adj;
	}

	/**
	 * Gives a node's mesh the vertices, texture coordinates, attributes and indices of its source
	 * so it can render.
	 */
	private void copyAppearance(Mesh mesh) throws Exception {
		Mesh source = findSourceMesh(mesh.name);
		mesh.setVertices(source.getVertices());
		mesh.setTexCoords(source.getTexCoords());
		mesh.setAttributes(source.getAttributes());
		mesh.setIndices(source.getIndices());
	}

	/**
	 * Adjacent-swap passes repeat until a full pass finds every neighbouring pair in order
	 * according to Geometry.compareDepth; one element stops after the first pass.
	 */
	private static void sortByDistance(float[][] areas, float[] midPoint) {
		while (true) {
			int goodCount = 0;
			for (int poly = 0; poly < areas.length-1; poly++) {
				if (!Geometry.compareDepth(areas[poly], areas[poly+1], midPoint)) {
					float[] swap = areas[poly];
					areas[poly] = areas[poly+1];
					areas[poly+1] = swap;
				} else
					goodCount++;
			}
			if (goodCount == areas.length-1)
				break;
		}
	}

	/**
	 * A name containing "_vert", "_horiz" or "_rot" is treated as a sprite, so "door_vert" returns
	 * false; all others are plain and may be baked into static layers.
	 */
	public static boolean isPlainMesh(String name) {
		if (name.indexOf("_vert") == -1
				&& name.indexOf("_horiz") == -1
				&& name.indexOf("_rot") == -1) {
			return true;
		}
		return false;
	}

	/**
	 * Selects the sprites and billboards of the current chunk whose range contains the given position.
	 */
	private Follower[] selectObjects(float position) {
		int spriteCount = 0;
		Vector subsetList = new Vector();
		Follower[] objects = null;
		// Positions past the last chunk clamp to it, so the path end keeps showing the final
		// chunk.
		currentChunk = (int)(position / pathStep);
		if (currentChunk >= objectChunks.length)
			currentChunk = objectChunks.length-1;
		for (int i = 0; objectChunks != null && i < objectChunks[currentChunk].length; i++) {
			Follower obj = objectChunks[currentChunk][i];
			// The range is half-open: a sprite with range [5, 8) is chosen at 5 but not at 8;
			// kinds 3 and 4 are left to other code.
			if (position >= obj.getRange()[0]
					&& position < obj.getRange()[1]
					&& obj.kind != 3
					&& obj.kind != 4) {
				subsetList.addElement(obj);
				spriteCount++;
			}
		}
		for (int i = 0; billboardChunks != null && i < billboardChunks[currentChunk].length; i++) {
			Track obj = billboardChunks[currentChunk][i];
			if (position >= obj.keys[0]
					&& position < obj.keys[1]
					&& obj.type != 3
					&& obj.type != 4) {
				subsetList.addElement(new Follower(obj));
				spriteCount++;
			}	
		}
		// Returns null rather than an empty array when nothing matches.
		if (subsetList.size() > 0) {
			objects = new Follower[spriteCount];
			subsetList.copyInto(objects);
		}

		return objects;
	}
	
	/**
	 * Finds a type 3 or 4 billboard in the current chunk whose interval holds distance and whose
	 * vertical band at that distance holds the hero's lowest or highest point; bottom 0, top 2,
	 * heroHeight 1.5 and y = -1 hit through the top point at 0.5.
	 */
	public final Track pickBillboard(float distance, float y) {
		for (int i = 0; billboardChunks != null && i < billboardChunks[currentChunk].length; i++) {
			Track tested = billboardChunks[currentChunk][i];
			if ((tested.type == 3 || tested.type == 4)
					&& distance >= tested.keys[0]
					&& distance < tested.keys[1]
					&& (y <= tested.topAt(distance) && y >= tested.bottomAt(distance)		// hero's lower point
					|| y + GameScreen.heroHeight <= tested.topAt(distance) && y + GameScreen.heroHeight >= tested.bottomAt(distance)	// hero's upper point
					)) {
				return tested;
			}	
		}
		return null;
	}
	
	/**
	 * Returns the entities of the current chunk whose range contains the given position.
	 */
	public final Enemy[] getEntitiesAt(float position) {
		// Uses the chunk chosen by the last selectObjects call; returns null when no entity's
		// range holds the position.
		Vector subsetList = new Vector();
		Enemy[] objects = null;
		for (int i = 0; entityChunks != null && i < entityChunks[currentChunk].length; i++) {
			Enemy obj = entityChunks[currentChunk][i];
			if (position >= obj.getRange()[0] && position < obj.getRange()[1]) {
				subsetList.addElement(obj);
			}
		}
		if (subsetList.size() > 0) {
			objects = new Enemy[subsetList.size()];
			subsetList.copyInto(objects);
		}	
		return objects;
	}
	
	public final ModelPart[] getPickupsAt(float position) {
		Vector subsetList = new Vector();
		ModelPart[] objects = null;
		// Collected pickups are skipped; returns null when none remains in range.
		for (int i = 0; chunkIndices != null && chunkIndices[currentChunk] != null && i < chunkIndices[currentChunk].length; i++) {
			int gi = chunkIndices[currentChunk][i];
			if (pickups[gi] == null || collected[gi])
				continue;
			ModelPart obj = pickups[gi];
			if (position >= obj.getRange()[0] && position < obj.getRange()[1]) {
				subsetList.addElement(obj);
			}
		}
		if (subsetList.size() > 0) {
			objects = new ModelPart[subsetList.size()];
			subsetList.copyInto(objects);
		}	
		return objects;
	}
	
	/**
	 * Matches by identity; an item not in pickups changes nothing.
	 */
	public final void collect(ModelPart item) {
		for (int i = 0; pickups != null && i < pickups.length; i++)
			if (pickups[i] == item) {
				collected[i] = true;
				break;
			}
	}

	/**
	 * Calls <code>selectObjects</code> and sorts the result.
	 */
	public final Follower[] getObjectsAt(float position) {
		Follower[] objects = selectObjects(position);
		if (objects != null)
			sortObjects(objects, position);
		return objects;
	}
	
	/**
	 * Returns an empty array, never null, when no entity in the current chunk is both non-passive
	 * and not dying.
	 */
	public final Enemy[] getActiveEntities() {
		Vector activeEntities = new Vector();
		for (int i = 0; entityChunks != null && i < entityChunks[currentChunk].length; i++)
			if (!entityChunks[currentChunk][i].passive && !entityChunks[currentChunk][i].dying)
				activeEntities.addElement(entityChunks[currentChunk][i]);
		Enemy[] active = new Enemy[activeEntities.size()];
		activeEntities.copyInto(active);
		return active;
	}
	
	/**
	 * Updates state of the sprites, entities and pickups of the current chunk.
	 */
	public final void update(float heroPos) {
		for (int i = 0; objectChunks != null && i < objectChunks[currentChunk].length; i++)
			objectChunks[currentChunk][i].update();
		for (int i = 0; entityChunks != null && i < entityChunks[currentChunk].length; i++)
			entityChunks[currentChunk][i].update(heroPos);
		for (int i = 0; chunkIndices != null && chunkIndices[currentChunk] != null && i < chunkIndices[currentChunk].length; i++)
			if (pickups[chunkIndices[currentChunk][i]] != null)
				pickups[chunkIndices[currentChunk][i]].update();
	}
	
	/**
	 * Quick drop-down sort for objects.
	 */
	private static void sortObjects(Follower[] objects, float position) {
		// Orders by topAt(position), with larger values first.
		for (int pass = 0; pass < objects.length; pass++) {
			// Each element is compared with all earlier ones, so topAt runs twice per pair, n
			// squared pairs in all.
			for (int otherPass = 0; otherPass < objects.length; otherPass++) {
				if (objects[pass].topAt(position) > objects[otherPass].topAt(position))
					if (pass > otherPass) {
						Follower swap = objects[pass];
						objects[pass] = objects[otherPass];
						objects[otherPass] = swap;
					}
			}
		}
	}
	
	/**
	 * Renders terrain and objects of a chunk.
	 * @param g
	 * @param depth chunk index along the camera path
	 * @return array of static count, sprite count and vertex count
	 */
	private int[] renderChunk(Graphics3D g, int depth) {
		int staticCount = 0, spriteCount = 0, vertexCount = 0;
		for (int i = 0; meshChunks != null && i < meshChunks.length; i++) {
			// depth is clamped into each layer's range and the clamped value carries over to the
			// next layer.
			if (depth >= meshChunks[i].length)
				depth = meshChunks[i].length-1;
			if (depth < 0)
				depth = 0;
			if (meshChunks[i] != null && meshChunks[i][depth] != null) {
				vertexCount += meshChunks[i][depth].render(g);
				staticCount++;
			}
		}
		for (int i = 0; objectChunks != null && i < objectChunks[currentChunk].length; i++) {
			if (objectChunks[currentChunk][i].mode != 0) {
				objectChunks[currentChunk][i].target.render(g);
				spriteCount++;
			}
		}
		for (int i = 0; entityChunks != null && i < entityChunks[currentChunk].length; i++) {
			// An entity with an alternateTarget is drawn through it even in mode 0; otherwise its
			// own mesh is drawn only when mode is not 0; particles render first at the drawn
			// mesh's position.
			if (entityChunks[currentChunk][i].alternateTarget != null) {
				if (entityChunks[currentChunk][i].particles != null && entityChunks[currentChunk][i].particles.running)
					entityChunks[currentChunk][i].particles.render(g, GameScreen.cameraRig, entityChunks[currentChunk][i].alternateTarget.transform.getTranslation());
				entityChunks[currentChunk][i].alternateTarget.render(g);
				spriteCount++;
			} else if (entityChunks[currentChunk][i].target != null && entityChunks[currentChunk][i].mode != 0) {
				if (entityChunks[currentChunk][i].particles != null && entityChunks[currentChunk][i].particles.running)
					entityChunks[currentChunk][i].particles.render(g, GameScreen.cameraRig, entityChunks[currentChunk][i].target.anchor.getTranslation());
				entityChunks[currentChunk][i].target.render(g);
				spriteCount++;
			}
		}
		for (int i = 0; chunkIndices != null && chunkIndices[currentChunk] != null && i < chunkIndices[currentChunk].length; i++) {
			if (pickups[chunkIndices[currentChunk][i]] != null && !collected[chunkIndices[currentChunk][i]]) {
				pickups[chunkIndices[currentChunk][i]].target.render(g);
				spriteCount++;
			}
		}
		// vertexCount sums what each static layer's render call returns.
		return new int[] {staticCount, spriteCount, vertexCount};
	}
	
	public final void draw(Graphics3D g, int frame, boolean airborne, int offset) {
		// Stops at the first null background layer.
		for (int i = 0; backgroundMeshes != null && backgroundMeshes.length > i && backgroundMeshes[i] != null; i++)
			backgroundMeshes[i].render(g);
		if (fireMeshes != null) {
			if (GameScreen.elapsedMs() - lastFrameTime > 70) {
				fireFrame++;
				lastFrameTime = GameScreen.elapsedMs();
			}
			for (int i = 0; i < firePositions.length; i++) {
				if (firePositions[i] != null) {
					// Adjacent lights show different frames: with 3 frames and fireFrame 4, lights
					// 0, 1 and 2 get frames 1, 2 and 0; one mesh is moved and drawn once per
					// light.
					int modify = (fireFrame + i) % fireMeshes.length;
					if (fireMeshes[modify] != null) {
						fireMeshes[modify].anchor.setTranslation(firePositions[i]);
						fireMeshes[modify].render(g);
					}
				}
			}
		}
		// A negative frame draws only backgrounds and fires and leaves scrollOffset unchanged.
		if (frame < 0)
			return;
		scrollOffset += offset;
		// Grounded uses slot frame and airborne slot frame + 1; slot 0 is always empty, so frame 0
		// on the ground draws nothing.
		if (ppMeshes[frame] != null && !airborne) {
			ppMeshes[frame].anchor.setEuler(0f, scrollOffset, 0f);
			ppMeshes[frame].render(g);
		} else if (ppMeshes[frame+1] != null && airborne) {
			ppMeshes[frame+1].anchor.setEuler(0f, scrollOffset, 0f);
			ppMeshes[frame+1].render(g);
		}
	}
	
	/**
	 * Renders terrain and objects at particular distance in the camera path.
	 * @param g
	 * @param position point position from start of camera path
	 * @return array of static count, sprite count and vertex count
	 */
	public final int[] renderFrame(Graphics3D g, float position) {
		// The cast truncates toward zero, so position 12.7 with step 1 renders chunk 12.
		return renderChunk(g, (int)(position / pathStep));
	}
	
}
